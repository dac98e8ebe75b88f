/*
 * Response holder carrying the list of TopUpTransactionModel entries available for top-up, along
 * with the inherited result and message.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TransactionsToTopUpModel extends GeneralResponseModel {
    private List<TopUpTransactionModel> availableTransactions;

    public List<TopUpTransactionModel> getAvailableTransactions() {
        return availableTransactions;
    }
}
