/*
 * Groups a list of transactions with an expanded flag that starts false and changes only through
 * setExpanded. This class is not Serializable, unlike the TransactionModel entries it holds.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TransactionsPerDay {
    private List<TransactionModel> transactions;
    private boolean isExpanded;

    public TransactionsPerDay(List<TransactionModel> transactions) {
        this.transactions = transactions;
        isExpanded = false;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public List<TransactionModel> getTransactions() {
        return transactions;
    }

    /**
     * Returns null when the list is null; otherwise it delegates to List.get, which throws for a
     * position outside the list.
     */
    public TransactionModel get(int position) {
        if (transactions != null) {
            return transactions.get(position);
        }
        return null;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
