/*
 * Read-only record of a failed Paymit transaction. The merchant order ID goes to the parent as the
 * transaction ID, the other payment fields are kept as strings exactly as given, and toString
 * lists them all, one per line.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

public class FailedPaymitModel extends FailedTransactionModel {

    private String transactionStatus;
    private String paymentType;
    private String extTransactionId;
    private String hmac;
    private String amount;
    private String currency;

    /**
     * The first argument becomes the parent's transaction ID, and amount and currency stay
     * unparsed strings, so no number or currency format is checked here.
     */
    public FailedPaymitModel(String merchantOrderId, String transactionStatus, String paymentType, String extTransactionId, String hmac, String amount, String currency) {
        super(merchantOrderId);
        this.transactionStatus = transactionStatus;
        this.paymentType = paymentType;
        this.extTransactionId = extTransactionId;
        this.hmac = hmac;
        this.amount = amount;
        this.currency = currency;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getExtTransactionId() {
        return extTransactionId;
    }

    public String getHmac() {
        return hmac;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // Labels the inherited ID as merchantOrderId, matching the constructor's name for it.
        return "merchantOrderId: " + getTransactionId() + "\n" +
                "transactionStatus: " + transactionStatus + "\n" +
                "paymentType: " + paymentType + "\n" +
                "extTransactionId: " + extTransactionId + "\n" +
                "hmac: " + hmac + "\n" +
                "amount: " + amount + "\n" +
                "currency: " + currency + "\n";
    }
}
