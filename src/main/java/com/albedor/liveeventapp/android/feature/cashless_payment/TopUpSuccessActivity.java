/*
 * Shows the outcome of a top-up as a list of the topped-up transactions and any additional
 * transactions, followed by a footer card with the card's new state. The card model and both lists
 * arrive as intent extras and are read before the list is built, since fillData and the footer
 * read all three. The footer has a button that closes this screen. For an unregistered card it
 * also shows a button that opens card registration while the payment manager's registered card
 * count stays below its limit.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.card_registration.PaymentCardRegistrationActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.ArrayList;
import java.util.List;

public class TopUpSuccessActivity extends ToolbarActivity {
    /**
     * Extra keys for the TopUpCardModel and the two lists; the list extras are cast unchecked, so
     * callers must put lists of TopUpTransactionModel and AdditionalTransaction under them.
     */
    public static final String INTENT_TOP_UP_CARD = "top-up-card-data";
    public static final String INTENT_LIST_TRANSACTIONS = "topped-up-transactions";
    public static final String INTENT_LIST_ADDITIONAL_TRANSACTIONS = "additional-transactions";

    private ListView listView;
    private TopUpCardModel cardModel;
    private List<TopUpTransactionModel> transactions;
    private List<AdditionalTransaction> additionalTransactions;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.top_up_success_layout);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        extractIntentData();
        fillData();
    }

    private void fillData() {
        // Both lists go into one Object list, top-up transactions first and additional ones after,
        // and TopUpSuccessAdapter picks each row's content by the item's type. Example: 2
        // transactions and 1 additional transaction give rows 0 and 1 as top-ups and row 2 as the
        // additional entry; the capacity is the exact total of 3.
        List<Object> adapterData = new ArrayList<>(transactions.size() + additionalTransactions.size());
        adapterData.addAll(transactions);
        adapterData.addAll(additionalTransactions);

        listView = this.findViewById(R.id.top_up_list);
        TopUpSuccessAdapter adapter = new TopUpSuccessAdapter(this, 0, adapterData);

        // The footer is added before setAdapter, which older ListView versions require, and it
        // sits after the last row so the card summary follows the whole list.
        listView.addFooterView(prepareFooterView());
        listView.setAdapter(adapter);
    }

    private View.OnClickListener registerCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registration opens only while the count is strictly below the limit; with a limit of
            // 5, four registered cards open the screen and five show the limit toast.
            if (LeaApp.getInstance().getPaymentManager().getRegisteredCardsCount() < PaymentManager.CARD_NUMBER_LIMIT) {
                Intent intent = new Intent(TopUpSuccessActivity.this, PaymentCardRegistrationActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(TopUpSuccessActivity.this, getString(R.string.limit_registered_cards), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View prepareFooterView() {
        // Inflated with no parent because the view is handed to ListView.addFooterView, which
        // attaches it itself.
        final View footerView = getLayoutInflater().inflate(R.layout.top_up_footer, null);
        footerView.findViewById(R.id.go_back_to_cashless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });

        CardView registrationCard = footerView.findViewById(R.id.register_card_parent);

        footerView.findViewById(R.id.register_card).setOnClickListener(registerCardListener);

        TextView cardTitle = footerView.findViewById(R.id.card_title);
        TextView cardAmount = footerView.findViewById(R.id.card_amount);
        TextView cardCurrency = footerView.findViewById(R.id.card_currency);
        TextView cardDateTime = footerView.findViewById(R.id.card_date_time);
        TextView cardNumber = footerView.findViewById(R.id.card_item_number);
        View cardPendingContainer = footerView.findViewById(R.id.card_pending_container);
        TextView cardPendingStatus = footerView.findViewById(R.id.card_pending_status);
        TextView cardPendingCurrency = footerView.findViewById(R.id.card_pending_currency);

        footerView.findViewById(R.id.expander_icon).setVisibility(View.GONE);
        footerView.findViewById(R.id.extra_actions_container).setVisibility(View.GONE);
        // The blocked label and expander controls of the shared card layout are hidden
        // unconditionally on this screen.
        footerView.findViewById(R.id.card_blocked).setVisibility(View.GONE);

        // A null or empty card name becomes an empty title instead of being passed to setText as
        // it is.
        cardTitle.setText(TextUtils.isEmpty(cardModel.getCardName()) ? "" : cardModel.getCardName());
        cardAmount.setText(String.valueOf(cardModel.getSaldo()));
        cardCurrency.setText(cardModel.getCurrency());
        cardDateTime.setText(PaymentUtils.prepareDate(cardModel.getStatusDate()));
        // The registration prompt is shown only when the card id reports that it is not registered
        // yet.
        registrationCard.setVisibility(cardModel.getId().isRegistered() ? View.GONE : View.VISIBLE);
        cardNumber.setText(PaymentUtils.getCardNumber(cardModel.getId()));
        // As on the other card views, the pending row appears only for a pending amount above
        // zero.
        cardPendingContainer.setVisibility(cardModel.getPendingAmount() > 0 ? View.VISIBLE : View.GONE);
        cardPendingStatus.setText(String.valueOf(cardModel.getPendingAmount()));
        cardPendingCurrency.setText(cardModel.getCurrency());

        return footerView;
    }

    private void extractIntentData() {
        cardModel = (TopUpCardModel) getIntent().getExtras().get(INTENT_TOP_UP_CARD);
        transactions = (List<TopUpTransactionModel>) getIntent().getExtras().get(INTENT_LIST_TRANSACTIONS);
        additionalTransactions = (List<AdditionalTransaction>) getIntent().getExtras().get(INTENT_LIST_ADDITIONAL_TRANSACTIONS);
    }
}
