/*
 * Runs a list of top-up transactions one at a time through the payment manager, and starts the
 * next request only after the previous one succeeds. startMultipleRequests resets the shared state
 * and launches the first request. Each success in responseHandler merges that response's
 * additional transactions and calls updateCounter, which either starts the next task or hands the
 * collected results to the listener. A failure shows an error dialog and ends the sequence without
 * notifying the listener.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.response_collector;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles multiple top ups.
 */
public class MultipleTopUpsHandler {

    private final static String LOG_TAG = MultipleTopUpsHandler.class.getSimpleName();

    private ResponseCollectorFinished responsesFinishedListener;
    /**
     * Number of tasks not yet finished, counting the one in flight, and also the index source for
     * runNextTask (counter-1). With 3 tasks the order is index 2, then 1, then 0, so the list runs
     * from its end to its start.
     */
    private int counter;
    private List<TopUpTransactionModel> tasks;
    private FontHandlingActivity context;
    private List<AdditionalTransaction> additionalTransactions;
    private TopUpCardModel lastTopUp;

    /**
     * Constructs simple response collector.
     * @param tasks  - the list of top up requests.
     * @param responsesFinishedListener - the interface to allow the user to get the result.
     */
    public MultipleTopUpsHandler(FontHandlingActivity context, List<TopUpTransactionModel> tasks, ResponseCollectorFinished responsesFinishedListener) {
        this.context = context;
        this.tasks = tasks;
        this.responsesFinishedListener = responsesFinishedListener;
    }

    /**
     * Starts all top up requests sequentially.
     */
    public void startMultipleRequests() {
        // Reset here rather than in the constructor, so a repeated start does not carry over
        // transactions from an earlier run.
        additionalTransactions = new ArrayList<>();
        counter = tasks.size();
        // An empty list starts nothing, and the listener is never called.
        if(counter > 0) {
            runNextTask();
        }
    }

    /**
     * Waits until all possible responses arrive.
     */
    private FutureCallback<TopUpCardModel> responseHandler = new FutureCallback<TopUpCardModel>() {
        @Override
        public void onSuccess(TopUpCardModel response) {
            context.showProgressBar(false);
            lastTopUp = response;
            if(response.getAdditionalTransactions() != null && response.getAdditionalTransactions().size() > 0) {
                additionalTransactions.addAll(response.getAdditionalTransactions());
            }
            Log.d(LOG_TAG, String.format("%s / finished -- success", response.getTransactionId()));
            updateCounter();
        }

        @Override
        public void onFailure(Throwable throwable) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, context.getString(R.string.payment_top_up_failed));
            Log.w(LOG_TAG, throwable.getMessage());
        }
    };

    /**
     * In case all responses have arrived it returns them to the user.
     */
    private void updateCounter() {
        if(counter > 1) {
            counter--;
            runNextTask();
        } else {
            // Reached when counter is 1, after the task at index 0 succeeded, so lastTopUp holds
            // the response for the first element of the list.
            responsesFinishedListener.allRequestsFinished(tasks, lastTopUp, additionalTransactions);
        }
    }

    private void runNextTask() {
        TopUpTransactionModel task = tasks.get(counter-1);
        Log.d(LOG_TAG, String.format("%s / started", task.getTransactionId()));
        context.showProgressBar(true);

        LeaApp.getInstance().getPaymentManager().topUp(task.getTransactionId(), responseHandler);
    }

}
