/*
 * Shows a card's transaction history grouped by day in an expandable list, with the card's summary
 * as a header. On create, the card is read from the intent and an adapter is bound to a list field
 * that stays the same object for the activity's life. On each resume the history is fetched again;
 * the callback clears that list, regroups the response by date and notifies the adapter. Clicking
 * a day or any of its rows toggles that day's expanded flag, which TransactionsAdapter uses to
 * choose between a capped number of rows and all of them.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionHistoryResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsPerDay;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TransactionsActivity extends ToolbarActivity {
    /**
     * Extra key for the RegisteredCardModel whose history is shown; it has the same value as
     * TopUpCardActivity.INTENT_CARD.
     */
    public static final String INTENT_CARD = "selected-card";

    private TransactionsAdapter adapter;
    private RegisteredCardModel card;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced, keeping the adapter and the click handler on the same list.
     */
    private List<TransactionsPerDay> transactions;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.transactions_activity);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        ExpandableListView expandableList = findViewById(R.id.expandable_list_view);
        transactions = new ArrayList<>();
        // The card must be loaded before the header is built and before onResume requests its
        // history.
        getCardInfo();
        adapter = new TransactionsAdapter(this, transactions);
        expandableList.setAdapter(adapter);
        expandableList.addHeaderView(createHeaderComponent());
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                onExpandableListClicked(groupPosition);
                // Returning true consumes the click, so ExpandableListView's own expand and
                // collapse do not run; the toggled flag decides the row count instead.
                return true;
            }
        });
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A tap on any row of a day toggles that day as well, so the user need not hit the
                // date header.
                onExpandableListClicked(groupPosition);
                return true;
            }
        });
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        // The progress bar is switched off again in both callbacks.
        showProgressBar(true);

        LeaApp.getInstance().getPaymentManager().getTransactionHistory(card.getId(), new FutureCallback<TransactionHistoryResponse>() {
            @Override
            public void onSuccess(TransactionHistoryResponse result) {
                // Clearing first keeps a repeated resume from appending a second copy of the
                // history.
                transactions.clear();
                populateTransactionsList(result);
                adapter.notifyDataSetChanged();
                showProgressBar(false);
            }

            @Override
            public void onFailure(Throwable t) {
                showProgressBar(false);
                PaymentUtils.showErrorDialog(TransactionsActivity.this, t.getMessage());
            }
        });
    }

    private void populateTransactionsList(TransactionHistoryResponse result) {
        // TreeMap keys are the date strings, so days come out in ascending string order of those
        // keys, while transactions within a day keep the response's order. Example: transactions
        // keyed "D2", "D1", "D2" give two groups, "D1" with one transaction and "D2" with two.
        TreeMap<String, List<TransactionModel>> transactionTreeMap = new TreeMap<>();

        for (TransactionModel transaction : result.getCardTransactions()) {
            String date = PaymentUtils.extractDateFromTZD(transaction.getDate());
            List<TransactionModel> transactionList = transactionTreeMap.get(date);

            // The first transaction for a date starts a new list; later ones reuse it, and the put
            // re-stores the same list.
            if (transactionList == null) {
                transactionList = new ArrayList<>();
            }

            transactionList.add(transaction);
            transactionTreeMap.put(date, transactionList);
        }

        for (List<TransactionModel> transactionModels : transactionTreeMap.values()) {
            transactions.add(new TransactionsPerDay(transactionModels));
        }
    }

    private void onExpandableListClicked(int groupPosition) {
        // Group positions index this list directly, matching the adapter's group order because
        // both read the same list.
        boolean isExpanded = transactions.get(groupPosition).isExpanded();
        transactions.get(groupPosition).setExpanded(!isExpanded);
        adapter.notifyDataSetChanged();
    }

    private void getCardInfo() {
        card = (RegisteredCardModel) getIntent().getExtras().get(INTENT_CARD);
    }

    private View createHeaderComponent() {
        // Inflated with no parent because the view is handed to addHeaderView, which attaches it
        // itself.
        View view = LayoutInflater.from(this).inflate(R.layout.card_list_item, null);
        view.findViewById(R.id.extra_actions_container).setVisibility(View.GONE);
        view.findViewById(R.id.expander_icon).setVisibility(View.GONE);
        TextView cardTitle = view.findViewById(R.id.card_title);
        TextView cardNumber = view.findViewById(R.id.card_item_number);
        TextView cardDateTime = view.findViewById(R.id.card_date_time);
        TextView cardAmount = view.findViewById(R.id.card_amount);
        TextView cardCurrency = view.findViewById(R.id.card_currency);
        TextView cardBlocked = view.findViewById(R.id.card_blocked);

        View cardPendingContainer = view.findViewById(R.id.card_pending_container);
        TextView cardPendingStatus = view.findViewById(R.id.card_pending_status);
        TextView cardPendingCurrency = view.findViewById(R.id.card_pending_currency);

        cardTitle.setText(card.getCardName());
        cardAmount.setText(String.valueOf(card.getSaldo()));
        cardNumber.setText(PaymentUtils.getCardNumber(card.getId()));
        cardCurrency.setText(card.getCurrency());
        cardPendingContainer.setVisibility(card.getPendingAmount() > 0 ? View.VISIBLE : View.GONE);
        cardPendingStatus.setText(String.valueOf(card.getPendingAmount()));
        cardPendingCurrency.setText(card.getCurrency());

        cardDateTime.setText(PaymentUtils.prepareDate(card.getStatusDate()));

        // As in TopUpCardActivity, only the exact status "ACTIVATED" hides the blocked label.
        if (card.getCardStatus().equals("ACTIVATED")) {
            cardBlocked.setVisibility(View.GONE);
        } else {
            cardBlocked.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
