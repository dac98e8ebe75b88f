/*
 * Drives one KPS credit-card top-up through a chain of callbacks. It starts a server transaction
 * for the amount, creates a KPS order for it and opens the order's redirect page in
 * KpsWebViewActivity. When KpsCommandExecutor reports the outcome through onKpsResult, it sends
 * the new status to the server and, after a successful payment, fetches the transactions waiting
 * for top-up, runs them through MultipleTopUpsHandler and opens TopUpSuccessActivity. The fields
 * carry state between these steps, so startKpsProcess must come before onKpsResult on the same
 * instance, and each failure hides the progress bar and shows an error dialog.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.TopUpSuccessActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsOrderResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;

import java.io.Serializable;
import java.util.List;

public class KpsHandler {

    private static final String LOG_TAG = KpsHandler.class.getSimpleName();
    /**
     * Used both when starting the transaction and when creating the order.
     */
    private static final String KPS_CURRENCY = "CHF";

    /**
     * Server transaction ID from the start step. It names the KPS order and is reused for the
     * status change and the failure record, and it stays null until that step succeeds.
     */
    private String localTransactionId;
    /**
     * Activity from the latest startKpsProcess call, which every callback uses for progress,
     * dialogs and navigation.
     */
    private FontHandlingActivity context;
    /**
     * Copy of the result flag so the status callback can choose between fetching top-ups and
     * reporting failure.
     */
    private boolean startedWithSuccess;
    /**
     * Rebuilt on each result and stored only if the status change fails.
     */
    private FailedKpsModel failedTransaction;
    private double amount;

    /**
     * Saves the context and amount before the request because the callbacks read both fields; the
     * payment method is sent as the literal KPS.
     */
    public void startKpsProcess(FontHandlingActivity context, CardIdModel cardIdModel, double amount) {
        this.context = context;
        this.amount = amount;
        LeaApp.getInstance().getPaymentManager().startTransaction(cardIdModel, amount, KPS_CURRENCY, "KPS", startTransactionCallback);
    }

    private FutureCallback<StartTransactionModel> startTransactionCallback = new FutureCallback<StartTransactionModel>() {
        @Override
        public void onSuccess(StartTransactionModel result) {
            localTransactionId = result.getTransactionId();
            // The amount is sent as String.valueOf of a double, so 20 becomes "20.0" and 12.5
            // stays "12.5".
            LeaApp.getInstance().getPaymentManager().createKpsOrder(result.getTransactionId(), KPS_CURRENCY, String.valueOf(amount), "CreditCard", createKpsOrderCallback);
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<KpsOrderResponseModel> createKpsOrderCallback = new FutureCallback<KpsOrderResponseModel>() {
        @Override
        public void onSuccess(KpsOrderResponseModel result) {
            // The redirect URL is the KPS payment page. No result comes back here; it arrives
            // later when KpsCommandExecutor calls onKpsResult.
            Log.d(LOG_TAG, result.getRedirectURL());
            String redirectUrl = result.getRedirectURL();

            Intent intent = new Intent(context, KpsWebViewActivity.class);
            intent.putExtra(KpsWebViewActivity.INTENT_KPS_URL, redirectUrl);
            context.startActivity(intent);
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    /**
     * Maps the flag to a status, so true gives READY_TO_TOP_UP and false gives
     * MONEY_TRANSFERED_FAILED. It builds the failure record before sending, so the status callback
     * has it if the call fails. It relies on localTransactionId from the start step.
     */
    public void onKpsResult(boolean startedWithSuccess, KpsPaymentDetails kpsPaymentDetails) {
        this.startedWithSuccess = startedWithSuccess;
        String status = startedWithSuccess ? "READY_TO_TOP_UP" : "MONEY_TRANSFERED_FAILED";
        failedTransaction = new FailedKpsModel(localTransactionId, kpsPaymentDetails);
        failedTransaction.setStatus(status);
        LeaApp.getInstance().getPaymentManager().changeTransactionStatusKPS(status, localTransactionId, kpsPaymentDetails, changeTransactionStatusCallback);
    }

    private FutureCallback<ChangedTransactionStatusModel> changeTransactionStatusCallback = new FutureCallback<ChangedTransactionStatusModel>() {
        @Override
        public void onSuccess(ChangedTransactionStatusModel result) {
            // A failed payment ends here with a short toast, and only a successful one goes on to
            // the top-up step.
            if (startedWithSuccess) {
                LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(getAvailableTransactionsCallback);
            } else {
                context.showProgressBar(false);
                Toast.makeText(LeaApp.getInstance(), "Money transfer failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Keeps the unsent status and KPS details in local storage and also logs them.
            if (failedTransaction != null) {
                storage.addFailedTransaction(failedTransaction);
                Log.d(LOG_TAG, failedTransaction.toString());
            }
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<TransactionsToTopUpModel> getAvailableTransactionsCallback = new FutureCallback<TransactionsToTopUpModel>() {
        @Override
        public void onSuccess(TransactionsToTopUpModel result) {
            // Hands every available transaction to MultipleTopUpsHandler, which reports back
            // through topUpResponsesListener when all requests finish or an error occurs.
            MultipleTopUpsHandler responseCollector = new MultipleTopUpsHandler(context, result.getAvailableTransactions(), topUpResponsesListener);
            responseCollector.startMultipleRequests();
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private ResponseCollectorFinished topUpResponsesListener = new ResponseCollectorFinished() {
        @Override
        public void allRequestsFinished(List<TopUpTransactionModel> topUpTransactions, TopUpCardModel lastToppedUpCard, List<AdditionalTransaction> additionalTransactions) {
            // The casts assume the list instances are serializable so they can travel as intent
            // extras; the current activity is finished once the success screen starts.
            context.showProgressBar(false);
            Intent intent = new Intent(context, TopUpSuccessActivity.class);
            intent.putExtra("top-up-card-data", lastToppedUpCard);
            intent.putExtra("topped-up-transactions", (Serializable) topUpTransactions);
            intent.putExtra("additional-transactions", (Serializable) additionalTransactions);
            context.startActivity(intent);
            context.finish();
        }

        @Override
        public void onErrorOccurred(Throwable throwable) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, throwable.getMessage());
        }
    };

    /**
     * Although declared last, an instance field initializer runs at construction, so it is set
     * before any callback can use it.
     */
    private FailedTransactionsStorage storage = new FailedTransactionsStorage();
}
