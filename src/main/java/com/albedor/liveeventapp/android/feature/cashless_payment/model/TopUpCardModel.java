/*
 * Extends the card model with a string transaction id, a transaction status and a list of
 * AdditionalTransaction entries, so one object carries both the card state and the top-up outcome.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TopUpCardModel extends RegisteredCardModel {
    private String transactionId;
    private String transactionStatus;

    private List<AdditionalTransaction> additionalTransactions;

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public List<AdditionalTransaction> getAdditionalTransactions() {
        return additionalTransactions;
    }
}
