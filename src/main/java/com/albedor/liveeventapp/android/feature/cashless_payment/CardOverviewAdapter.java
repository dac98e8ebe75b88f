/*
 * Builds list rows for registered cashless cards, each showing name, number, balance, currency,
 * status date, a pending amount and a blocked marker, plus a hidden action panel. Tapping the card
 * container toggles that panel and records "OPEN" or "CLOSED" in the panel's tag. Every bind hides
 * the panel and then restores it from that tag. The panel's buttons open the transactions, top-up
 * or block screens for the card, or first ask the payment manager whether reimbursement is
 * possible before opening the reclaim screen.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

import java.util.List;

public class CardOverviewAdapter extends ArrayAdapter<RegisteredCardModel> {

    /**
     * Toggles the action panel found inside the clicked card container, so extra_actions_container
     * must sit inside card_container. The tag written here is what getView reads back when the row
     * is bound again.
     */
    private View.OnClickListener cardExpanderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            View expandableListItem = v.findViewById(R.id.extra_actions_container);
            ImageView expanderIcon = (ImageView) v.findViewById(R.id.expander_icon);

            if (expandableListItem.getVisibility() == View.VISIBLE) {
                expandableListItem.setVisibility(View.GONE);
                expandableListItem.setTag("CLOSED");
                expanderIcon.setImageResource(R.drawable.expander_open);
            } else {
                expandableListItem.setVisibility(View.VISIBLE);
                expanderIcon.setImageResource(R.drawable.expander_close);
                expandableListItem.setTag("OPEN");
            }
        }
    };

    public CardOverviewAdapter(Context context, int resource, List<RegisteredCardModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list supplies one, so every text, visibility and listener
        // below is set again on each call.
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, null);
        }

        FontUtils.changeFont(view);

        view.findViewById(R.id.card_container).setOnClickListener(cardExpanderListener);

        final RegisteredCardModel card = this.getItem(position);

        TextView cardTitle = (TextView) view.findViewById(R.id.card_title);
        TextView cardNumber = (TextView) view.findViewById(R.id.card_item_number);
        TextView cardDateTime = (TextView) view.findViewById(R.id.card_date_time);
        TextView cardAmount = (TextView) view.findViewById(R.id.card_amount);
        TextView cardCurrency = (TextView) view.findViewById(R.id.card_currency);
        TextView cardBlocked = (TextView) view.findViewById(R.id.card_blocked);
        TextView accountHolder = (TextView) view.findViewById(R.id.account_holder);
        View cardPendingContainer = view.findViewById(R.id.card_pending_container);
        TextView cardPendingStatus = (TextView) view.findViewById(R.id.card_pending_status);
        TextView cardPendingCurrency = (TextView) view.findViewById(R.id.card_pending_currency);

        // The holder name is the logged-in user's username, the same on every row, so
        // getInfoForLoggedUser must return a user whenever this adapter is bound.
        accountHolder.setText(LeaApp.getInstance().getAccountManager().getInfoForLoggedUser().getUsername());
        cardTitle.setText(card.getCardName());
        cardAmount.setText(String.valueOf(card.getSaldo()));
        cardNumber.setText(PaymentUtils.getCardNumber(card.getId()));
        cardCurrency.setText(card.getCurrency());
        cardDateTime.setText(PaymentUtils.prepareDate(card.getStatusDate()));

        // Shows the pending block only for a positive amount. For example, 0.0 hides it, while 2.5
        // shows "2.5" with the card's currency.
        cardPendingContainer.setVisibility(card.getPendingAmount() > 0.0 ? View.VISIBLE : View.GONE);
        cardPendingStatus.setText(String.valueOf(card.getPendingAmount()));
        cardPendingCurrency.setText(card.getCurrency());

        // Any status other than exactly "ACTIVATED" shows the blocked label; a null status throws
        // here.
        if (card.getCardStatus().equals("ACTIVATED")) {
            cardBlocked.setVisibility(View.GONE);
        } else {
            cardBlocked.setVisibility(View.VISIBLE);
        }

        View expandedListItem = view.findViewById(R.id.extra_actions_container);
        // populateExpandedListItem ends by hiding the panel, so the tag check below decides the
        // final state. No tag leaves it hidden, "OPEN" shows it, and "CLOSED" keeps it hidden.
        populateExpandedListItem(card, expandedListItem);

        String visibilityStatus = (String) expandedListItem.getTag();

        if (visibilityStatus != null) {
            if (visibilityStatus.equals("OPEN")) {
                expandedListItem.setVisibility(View.VISIBLE);
            } else {
                expandedListItem.setVisibility(View.GONE);
            }
        }

        view.setFocusable(false);
        return view;

    }

    /**
     * Rebinds the panel's buttons to this card on every bind, because a recycled row may have
     * shown another card before. The recharge and block buttons appear only for "ACTIVATED" cards;
     * view transactions and reclaim credit are always shown.
     */
    private void populateExpandedListItem(final RegisteredCardModel card, final View expandedListItem) {

        final boolean isActive = card.getCardStatus().equals("ACTIVATED");

        Button viewTransactions = (Button) expandedListItem.findViewById(R.id.view_transactions);
        viewTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TransactionsActivity.class);
                intent.putExtra("selected-card", card);
                getContext().startActivity(intent);
            }
        });

        Button rechargeCredit = (Button) expandedListItem.findViewById(R.id.recharge_credit);
        // Tags the recharge button with the card number formatted by PaymentUtils.
        rechargeCredit.setTag(PaymentUtils.getCardNumber(card.getId()));
        rechargeCredit.setVisibility(isActive ? View.VISIBLE : View.GONE);
        rechargeCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TopUpCardActivity.class);
                intent.putExtra("selected-card", card);
                getContext().startActivity(intent);
            }
        });

        Button reclaimCredit = (Button) expandedListItem.findViewById(R.id.reclaim_credit);
        reclaimCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback captures the card's id and opens the reclaim screen only if the
                // availability check succeeds.
                LeaApp.getInstance().getPaymentManager().checkReimbursementAvailability(new CheckReimbursementCallback(card.getId()));
            }
        });

        Button blockCard = (Button) expandedListItem.findViewById(R.id.block_card);
        blockCard.setText(getContext().getString(R.string.card_action_block));
        blockCard.setVisibility(!isActive ? View.GONE : View.VISIBLE);
        blockCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BlockCardActivity.class);
                // Passes the card's id under INTENT_CARD_ID, where BlockCardActivity reads it back
                // as a CardIdModel.
                intent.putExtra(BlockCardActivity.INTENT_CARD_ID, card.getId());
                getContext().startActivity(intent);
            }
        });
        expandedListItem.setVisibility(View.GONE);
    }

    /**
     * Handles the result of the reimbursement check. Success opens ReclaimCreditActivity with the
     * card id under "intent-card-id-model" without inspecting the response; failure shows the
     * error message in a dialog.
     */
    private class CheckReimbursementCallback implements FutureCallback<GeneralResponseModel> {

        private CardIdModel cardIdModel;

        public CheckReimbursementCallback(CardIdModel cardIdModel) {
            this.cardIdModel = cardIdModel;
        }

        @Override
        public void onSuccess(GeneralResponseModel result) {
            Intent intent = new Intent(getContext(), ReclaimCreditActivity.class);
            intent.putExtra("intent-card-id-model", cardIdModel);
            getContext().startActivity(intent);
        }

        @Override
        public void onFailure(Throwable t) {
            // The cast requires the adapter to be built with an Activity context, as
            // CashlessPaymentFragment does by passing getActivity().
            PaymentUtils.showErrorDialog((Activity) getContext(), t.getMessage());
        }
    }
}
