/*
 * Shows the top-up transactions that can be retried and lets the user resend all of them at once.
 * The rows live in one list owned by the activity and bound to the adapter. That list is created
 * in onCreateExceptionSafe and refilled on every resume, either from a TransactionsToTopUpModel
 * passed in the intent or from PaymentManager when no such extra exists. The footer's retry button
 * hands that same list to MultipleTopUpsHandler, whose outcome reaches topUpResponsesListener:
 * success closes the screen, and an error keeps it open with a dialog.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;

import java.util.ArrayList;
import java.util.List;

public class FailedTransactionsActivity extends ToolbarActivity {

    /**
     * Extra key for a TransactionsToTopUpModel; when it is present, its rows are shown and no
     * server request is made.
     */
    public static final String INTENT_EXTRA_FAILED_TRANSACTIONS = "failed_transactions";

    private List<TopUpTransactionModel> transactions;
    private FailedTransactionsAdapter adapter;

    /**
     * Receives the result of a retry started by the footer button; both branches hide the progress
     * bar before closing the screen or reporting the error.
     */
    private ResponseCollectorFinished topUpResponsesListener = new ResponseCollectorFinished() {
        @Override
        public void allRequestsFinished(List<TopUpTransactionModel> allTransactions, TopUpCardModel lastToppedUp,
                List<AdditionalTransaction> additional) {
            showProgressBar(false);
            finish();
        }

        @Override
        public void onErrorOccurred(Throwable throwable) {
            showProgressBar(false);
            PaymentUtils.showErrorDialog(FailedTransactionsActivity.this,
                    getString(R.string.payment_top_up_failed));
            Log.w(LOG_TAG, throwable.getMessage());
        }

    };

    public static final String LOG_TAG = FailedTransactionsActivity.class.getSimpleName();

    @Override
    protected void setupContentView() {
        setContentView(R.layout.list_view_with_toolbar);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        ListView listView = findViewById(R.id.list_view);
        // A fresh list is made on each create and the adapter keeps this reference, so later
        // changes must go through this same list object followed by notifyDataSetChanged.
        transactions = new ArrayList<>();
        adapter = new FailedTransactionsAdapter(FailedTransactionsActivity.this, transactions);
        listView.setAdapter(adapter);
        listView.addFooterView(createFooterComponent());
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        LeaApp.getInstance().getConfig().getBoolean("shouldSkip");
        // The intent does not change between resumes, so while the extra is present every resume
        // reloads the same rows from it and never asks the server.
        if (bundle != null && bundle.containsKey(INTENT_EXTRA_FAILED_TRANSACTIONS)) {
            // The extra must be a non-null TransactionsToTopUpModel, because the cast and
            // getAvailableTransactions both run without a check.
            TransactionsToTopUpModel model = (TransactionsToTopUpModel) bundle.get(INTENT_EXTRA_FAILED_TRANSACTIONS);
            transactions.clear();
            transactions.addAll(model.getAvailableTransactions());
            adapter.notifyDataSetChanged();
            showProgressBar(false);
        } else {
            // Without the extra, the rows are fetched from the server each time the activity
            // resumes.
            showProgressBar(true);
            LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(
                    new FutureCallback<TransactionsToTopUpModel>() {
                        @Override
                        public void onSuccess(TransactionsToTopUpModel result) {
                            // Refill the list the adapter is bound to
                            transactions.clear();
                            transactions.addAll(result.getAvailableTransactions());
                            // An empty result closes the screen with a toast instead of showing an
                            // empty list; the progress bar is not hidden on this path.
                            if (transactions.size() == 0) {
                                Toast.makeText(FailedTransactionsActivity.this, "No failed transactions at the moment",
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                adapter.notifyDataSetChanged();
                                showProgressBar(false);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // On failure the list keeps whatever rows it held before, and the
                            // screen stays open behind the dialog.
                            showProgressBar(false);
                            PaymentUtils.showErrorDialog(FailedTransactionsActivity.this,
                                    t.getMessage());
                        }
                    });

        }

    }

    /**
     * Builds the footer with the retry button. It also turns the progress bar on, which
     * onResumeExceptionSafe turns off again once the rows are in.
     */
    private View createFooterComponent() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View buttonView = inflater.inflate(R.layout.transaction_footer, null);
        showProgressBar(true);

        Button button = buttonView.findViewById(R.id.transaction_button);
        button.setText("RETRY TRANSACTIONS");

        final FailedTransactionsActivity activity = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler gets the live list, so it retries exactly the rows currently shown,
                // including rows loaded by a later refill on resume.
                MultipleTopUpsHandler topUpsHandler = new MultipleTopUpsHandler(activity,
                        transactions, topUpResponsesListener);
                topUpsHandler.startMultipleRequests();
            }

        });

        return buttonView;
    }

}
