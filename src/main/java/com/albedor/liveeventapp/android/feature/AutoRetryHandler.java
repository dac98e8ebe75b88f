package com.albedor.liveeventapp.android.feature;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;

import java.util.List;

/**
 * This class is used to process the transactions that have a failed state.
 * It fetches from the server again the list of the failed transactions and proceeds with the top up operation as described here {@link com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler}
 */
public class AutoRetryHandler {

    private static final String LOG_TAG = AutoRetryHandler.class.getSimpleName();

    /**
     * Set on each startAutoRetry call and read later by the async callback, so the latest activity
     * passed in is the one used for top ups.
     */
    private FontHandlingActivity context;
    
    /**
     * Only logs the outcome, so silent retries give the user no feedback on success or failure.
     */
    private ResponseCollectorFinished topUpResponsesListener = new ResponseCollectorFinished() {
        
        @Override
        public void allRequestsFinished(List<TopUpTransactionModel> topUpTransactions, TopUpCardModel lastUploadedCard,
                List<AdditionalTransaction> additionalTransactions) {
            Log.d(LOG_TAG, "All failed available transactions were topped up silently");
        }

        @Override
        public void onErrorOccurred(Throwable t) {
            Log.d(LOG_TAG, "Failed getting the available transactions response", t);
        }            
    };
    
    private FutureCallback<TransactionsToTopUpModel> availableTransactionsCallback = new FutureCallback<TransactionsToTopUpModel>() {
        
        @Override
        public void onSuccess(TransactionsToTopUpModel transactionsToTopUpModel) {
            // An empty list ends the retry without any top up request; a null list would throw
            // here.
            if (transactionsToTopUpModel.getAvailableTransactions().size() == 0){
                Log.d(LOG_TAG, "Auto retry finished, no failed transactions detected");
            } else {
                // Each run builds its own handler over all returned transactions and reports to
                // the shared logging listener.
                MultipleTopUpsHandler responseCollector = new MultipleTopUpsHandler(context, transactionsToTopUpModel.getAvailableTransactions(), topUpResponsesListener);
                responseCollector.startMultipleRequests();
            }
        }
        
        @Override
        public void onFailure(Throwable t) {
            Log.d(LOG_TAG, "Failed getting the available transactions response");
        }
    };
    
    /**
     * Starts a new auto retry. Fetches from the server the available transactions and proceeds as described in {@link com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler}
     * @param context the activity used for the top up requests
     */
    public void startAutoRetry(FontHandlingActivity context) {
        Log.d(LOG_TAG, "Auto retry started");
        // Must be stored before the request starts, because the success callback uses it to build
        // the top up handler.
        this.context = context;
        
        LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(availableTransactionsCallback);
    }
}
