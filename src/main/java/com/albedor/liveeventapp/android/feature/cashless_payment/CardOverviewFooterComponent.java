/*
 * Builds the footer shown under the card list, with buttons for registering a new card and
 * scanning a card code, plus a top-up section prepared by TopUpUiCardWrapper. Registration is
 * gated by the card count held in the payment manager. CashlessPaymentFragment sets that count to
 * the number of activated cards after each refresh.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.card_registration.PaymentCardRegistrationActivity;

/**
 * This class handles the UI of the card overview footer.
 */
public class CardOverviewFooterComponent implements CashlessUIComponent {

    private Activity context;

    private View.OnClickListener registerCardListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens registration only while the stored count is below CARD_NUMBER_LIMIT. At or
            // above the limit, a long toast explains the limit instead.
            if (LeaApp.getInstance().getPaymentManager().getRegisteredCardsCount() < PaymentManager.CARD_NUMBER_LIMIT) {
                Intent intent = new Intent(context, PaymentCardRegistrationActivity.class);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.limit_registered_cards), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener scanCardCodeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ScannerActivity.class);
            // "origin-top-up" gives the scanner the reason it was opened. FLAG_ACTIVITY_NO_HISTORY
            // keeps the scanner out of the back stack once the user leaves it.
            intent.putExtra("intent-reason", "origin-top-up");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    };

    /**
     * A constructor for the instantiation of the class.
     *
     * @param context The context to bind the class to.
     */
    public CardOverviewFooterComponent(Activity context) {
        this.context = context;
    }

    @Override
    public View getView() {
        // Each call inflates a new footer with its own TopUpUiCardWrapper. CashlessPaymentFragment
        // caches the result in getFooterView, so it asks for one only once per fragment.
        LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cashless_overview_footer, null);

        Button registerCardButton = (Button) container.findViewById(R.id.register_card);
        registerCardButton.setOnClickListener(registerCardListener);

        Button scanCardCodeButton = (Button) container.findViewById(R.id.scan_card);
        scanCardCodeButton.setOnClickListener(scanCardCodeListener);

        TopUpUiCardWrapper topUpUiCardWrapper = new TopUpUiCardWrapper(context);
        topUpUiCardWrapper.prepareView(container.findViewById(R.id.top_up_container));
        return container;
    }
}
