/*
 * Wires the card entry view of the top-up flow. A typed card number is looked up through the
 * payment manager and, on success, TopUpCardActivity opens for the returned card; the scan button
 * opens ScannerActivity instead. prepareView must run before either button is pressed, because it
 * stores the card number field that the continue listener reads and attaches both listeners.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

public class TopUpUiCardWrapper {
    /**
     * Activity used for the toasts, the error dialog and starting the next screens.
     */
    private Activity context;
    private EditText cardNumber;

    TopUpUiCardWrapper(Activity context) {
        this.context = context;
    }

    void prepareView(View viewToBePrepared) {
        cardNumber = viewToBePrepared.findViewById(R.id.card_number);
        Button continueButton = viewToBePrepared.findViewById(R.id.continue_to_card_registration);
        Button scanCardButton = viewToBePrepared.findViewById(R.id.scan_card);

        continueButton.setOnClickListener(continueButtonListener);
        scanCardButton.setOnClickListener(scanButtonListener);
    }

    private View.OnClickListener continueButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty field shows a toast and sends no request.
            if (TextUtils.isEmpty(cardNumber.getText())) {
                Toast.makeText(context, "Enter card number", Toast.LENGTH_SHORT).show();
            } else {
                CardIdModel cardIdModel = new CardIdModel();
                cardIdModel.setCardSerialNumber(cardNumber.getText().toString());

                // The lookup is asynchronous. On success the card goes into the intent under
                // TopUpCardActivity.INTENT_CARD, the key that activity reads; on failure the
                // throwable's message is shown in an error dialog.
                LeaApp.getInstance().getPaymentManager().getCardStatus(cardIdModel, new FutureCallback<RegisteredCardModel>() {
                    @Override
                    public void onSuccess(RegisteredCardModel result) {
                        Intent intent = new Intent(context, TopUpCardActivity.class);
                        intent.putExtra(TopUpCardActivity.INTENT_CARD, result);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        PaymentUtils.showErrorDialog(context, t.getMessage());
                    }
                });
                // The keyboard is hidden right after the request starts, without waiting for its
                // result.
                UiUtils.hideKeyboard(cardNumber);
            }
        }
    };

    private View.OnClickListener scanButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent scannerIntent = new Intent(context, ScannerActivity.class);
            // The reason extra marks this scan as started from the top-up flow.
            scannerIntent.putExtra("intent-reason", "origin-top-up");
            // With NO_HISTORY the scanner leaves no entry on the back stack once the user moves
            // away from it.
            scannerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(scannerIntent);
        }
    };
}
