/*
 * Response holder for a transaction's state: an int id, status, payment type and nested
 * PaymentDetailsModel, plus string constants naming transaction status values.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class TransactionResponseModel extends GeneralResponseModel {
    /**
     * Unlike StartTransactionModel, which keeps its transaction id as a String, this id is an int.
     */
    private int transactionId;
    private String transactionStatus;
    private String paymentType;
    private PaymentDetailsModel paymentDetailsDto;

    public int getTransactionId() {
        return transactionId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public PaymentDetailsModel getPaymentDetailsDto() {
        return paymentDetailsDto;
    }

    public static final String STATUS_STARTED = "STARTED";
    public static final String STATUS_READY_TO_TOP_UP = "READY_TO_TOP_UP";
    public static final String STATUS_MONEY_TRANSFER_FAILED = "MONEY_TRANSFERED_FAILED";
    public static final String STATUS_TOP_UP_FAILED = "TOP_UP_FAILED";
    public static final String STATUS_SUCCESS = "SUCCSS";
}
