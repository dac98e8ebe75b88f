/*
 * Serializable entry for one transaction available for top-up, holding the card's CardIdModel, the
 * transaction id, card name, double amount, currency and last-update text. It does not extend
 * GeneralResponseModel, so it has no result fields, and TransactionsToTopUpModel holds a list of
 * it.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class TopUpTransactionModel implements Serializable {
    private CardIdModel id;
    private String transactionId;
    private String cardName;
    private double amount;
    private String currency;
    private String lastUpdate;

    public CardIdModel getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCardName() {
        return cardName;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
