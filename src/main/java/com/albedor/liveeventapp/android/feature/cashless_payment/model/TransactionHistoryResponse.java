/*
 * Card model extended with that card's list of TransactionModel entries, so the history arrives
 * alongside the card state.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TransactionHistoryResponse extends RegisteredCardModel {
    private List<TransactionModel> cardTransactions;

    public List<TransactionModel> getCardTransactions() {
        return cardTransactions;
    }
}
