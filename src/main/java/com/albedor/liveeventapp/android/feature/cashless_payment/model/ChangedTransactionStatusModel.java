/*
 * Response holder pairing a transaction id with its status string, on top of the result and
 * message inherited from GeneralResponseModel.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class ChangedTransactionStatusModel extends GeneralResponseModel {
    private String transactionId;
    private String status;

    public String getTransactionId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }
}
