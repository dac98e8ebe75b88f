/*
 * Response holder for a started transaction, carrying a string transaction id, its status and a
 * nested PaymentDetailsModel with payment type and auth token.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class StartTransactionModel extends GeneralResponseModel {
    private String transactionId;
    private String transactionStatus;
    private PaymentDetailsModel paymentDetails;

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public PaymentDetailsModel getPaymentDetails() {
        return paymentDetails;
    }

}
