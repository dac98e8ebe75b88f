/*
 * Shows one registered card that arrives through the intent and lets the user top it up by a typed
 * amount. On create, the card is read from the extra under INTENT_CARD. Its name, balance, number,
 * currency, status date, pending amount and blocked state are then written into the layout. The
 * pay button's listener validates the amount against the card's limit. If the amount is accepted,
 * the listener shows the progress bar and hands the card id and amount to the payment manager's
 * KPS handler.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

import org.apache.commons.lang.math.NumberUtils;

public class TopUpCardActivity extends ToolbarActivity {
    private static final String LOG_TAG = TopUpCardActivity.class.getSimpleName();
    /**
     * Extra key under which callers such as TopUpUiCardWrapper put the RegisteredCardModel to
     * show; getCardInfo reads the same key.
     */
    public static final String INTENT_CARD = "selected-card";

    private EditText topUpAmount;
    private RegisteredCardModel card;

    /**
     * Validation runs first, so an empty, non-numeric, non-positive or over-limit amount never
     * reaches the KPS process; the progress bar is switched on here and is not hidden anywhere in
     * this class.
     */
    private View.OnClickListener kpsTransactionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isValidAmount()) {
                showProgressBar(true);
                // The amount is parsed again from the field's text, which isValidAmount has just
                // accepted.
                LeaApp.getInstance().getPaymentManager().getKpsHandler().startKpsProcess(TopUpCardActivity.this, card.getId(), Double.valueOf(topUpAmount.getText().toString()));
            }
        }
    };

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // The card must be loaded before populateCardView, which reads every displayed value from
        // it.
        getCardInfo();
        populateCardView();
    }

    /**
     * Accepts only non-empty numeric text for a positive amount where amount + saldo + pending
     * stays at or under the card limit. Example: limit 200, saldo 150, pending 20 gives 30
     * accepted and 31 rejected. An invalid amount shows a toast and returns false.
     */
    private boolean isValidAmount() {
        String amount = topUpAmount.getText().toString();
        if (!TextUtils.isEmpty(amount) && NumberUtils.isNumber(amount) && Double.valueOf(amount) > 0) {
            if (Double.valueOf(topUpAmount.getText().toString()) + card.getSaldo() + card.getPendingAmount() > card.getLimit()) {
                Toast.makeText(this, getString(R.string.card_limit), Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
        } else {
            Toast.makeText(this, "Enter valid amount", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.top_up_card_activity);
        // The expander and extra actions belong to the shared card row layout; this screen hides
        // them because it shows only this one card.
        findViewById(R.id.expander_icon).setVisibility(View.GONE);
        findViewById(R.id.extra_actions_container).setVisibility(View.GONE);
        findViewById(R.id.payment_kps_button).setOnClickListener(kpsTransactionListener);
        topUpAmount = findViewById(R.id.top_up_amount);
    }

    private void getCardInfo() {
        // The extra is cast to RegisteredCardModel, so the caller must put that type under
        // INTENT_CARD.
        card = (RegisteredCardModel) getIntent().getExtras().get(INTENT_CARD);
    }

    private void populateCardView() {
        TextView cardTitle = findViewById(R.id.card_title);
        TextView cardNumber = findViewById(R.id.card_item_number);
        TextView cardDateTime = findViewById(R.id.card_date_time);
        TextView cardAmount = findViewById(R.id.card_amount);
        TextView cardCurrency = findViewById(R.id.card_currency);
        TextView cardBlocked = findViewById(R.id.card_blocked);
        View cardPendingContainer = findViewById(R.id.card_pending_container);
        TextView cardPendingStatus = findViewById(R.id.card_pending_status);
        TextView cardPendingCurrency = findViewById(R.id.card_pending_currency);

        cardTitle.setText(card.getCardName());
        cardAmount.setText(String.valueOf(card.getSaldo()));
        cardNumber.setText(PaymentUtils.getCardNumber(card.getId()));
        cardCurrency.setText(card.getCurrency());
        cardDateTime.setText(PaymentUtils.prepareDate(card.getStatusDate()));
        // The pending row is shown only for a pending amount above zero; its text is filled in
        // either way, so a pending amount of 0 is set but stays hidden.
        cardPendingContainer.setVisibility(card.getPendingAmount() > 0 ? View.VISIBLE : View.GONE);
        cardPendingStatus.setText(String.valueOf(card.getPendingAmount()));
        cardPendingCurrency.setText(card.getCurrency());

        // Only the exact status string "ACTIVATED" hides the blocked label; every other status,
        // including other letter case, shows it.
        if (card.getCardStatus().equals("ACTIVATED")) {
            cardBlocked.setVisibility(View.GONE);
        } else {
            cardBlocked.setVisibility(View.VISIBLE);
        }
    }

}
