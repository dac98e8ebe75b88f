/*
 * Resends stored failed transactions one at a time. It loads the list from
 * FailedTransactionsStorage and walks it from the last entry to the first. Each request starts
 * only after the previous one's callback, so requests never overlap. A KPS entry the server
 * confirms is removed from storage by matching the returned transaction id; a failure leaves the
 * entry stored for a later run.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;

import java.util.List;

public class FailedTransactionsHandler {
    private List<FailedTransactionModel> failedTransactions;
    private FailedTransactionsStorage storage;
    /**
     * 1-based position of the entry being processed; the chain stops once it reaches 1.
     */
    private int counter;

    public void checkAndResendRequests() {
        storage = new FailedTransactionsStorage();

        failedTransactions = storage.readFailedTransactions();
        counter = failedTransactions.size();
        // An empty list starts no request.
        if (counter > 0) {
            runNext();
        }
    }

    private void runNext() {

        FailedTransactionModel failedTransaction = failedTransactions.get(counter - 1);
        // Only KPS entries are resent; any other type stays stored and the chain goes on with the
        // next entry.
        if (failedTransaction instanceof FailedKpsModel) {
            FailedKpsModel failedKpsModel = (FailedKpsModel) failedTransaction;
            LeaApp.getInstance().getPaymentManager().changeTransactionStatusKPS(
                    failedKpsModel.getStatus(), failedKpsModel.getTransactionId(), failedKpsModel.getKpsPaymentDetails(),
                    changedTransactionStatusModelFutureCallback);
        } else {
            updateCounter();
        }
    }

    private void updateCounter() {
        // With three entries the order is index 2, 1, 0; at counter 1 the method returns and the
        // run ends.
        if (counter > 1) {
            counter--;
            runNext();
        }
    }

    private FutureCallback<ChangedTransactionStatusModel> changedTransactionStatusModelFutureCallback = new FutureCallback<ChangedTransactionStatusModel>() {
        @Override
        public void onSuccess(ChangedTransactionStatusModel result) {
            // Looks up the entry by the id in the response, not by the entry just sent; if no
            // stored entry matches, nothing is removed.
            FailedTransactionModel failedTransaction = findFailedTransaction(result.getTransactionId());
            if (failedTransaction != null) {
                storage.removeFailedTransaction(failedTransaction);
            }
            updateCounter();
        }

        @Override
        public void onFailure(Throwable t) {
            updateCounter();
        }
    };

    private FailedTransactionModel findFailedTransaction(String transactionId) {
        for (FailedTransactionModel failedTransactionModel : failedTransactions) {
            if (transactionId.equals(failedTransactionModel.getTransactionId())) {
                return failedTransactionModel;
            }
        }
        return null;
    }
}
