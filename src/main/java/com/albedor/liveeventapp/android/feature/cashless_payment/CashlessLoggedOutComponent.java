/*
 * Builds the cashless screen for a signed-out user: a top-up section, a button that starts the
 * required login flow for the cashless feature, and a button that opens the code scanner for a
 * top-up. CashlessPaymentFragment shows this view when no user is logged in at the time its view
 * is created.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

/**
 * This class handles the UI if the user is logged out.
 */
public class CashlessLoggedOutComponent implements CashlessUIComponent {

    private Activity context;

    private Button registerOrLoginButton;

    private Button scanCardCodeButton;

    private View.OnClickListener registerOrLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position looked up for "cashless" is passed as both position arguments to
            // performRequiredLogin.
            int position = LoginUtils.getFeaturePosition("cashless");
            LoginUtils.performRequiredLogin(context, position, position);
        }
    };

    private View.OnClickListener scanCardCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Launches the scanner the same way as the footer does: the top-up reason goes in as
            // an extra, and the no-history flag keeps the scanner out of the back stack.
            Intent intent = new Intent(context, ScannerActivity.class);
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
    public CashlessLoggedOutComponent(Activity context) {
        this.context = context;
    }

    @Override
    public View getView() {
        View container = LayoutInflater.from(context).inflate(R.layout.cashless_payment_logged_out, null);

        TopUpUiCardWrapper topUpUiCardWrapper = new TopUpUiCardWrapper(context);
        topUpUiCardWrapper.prepareView(container.findViewById(R.id.top_up_container));

        // The button fields are overwritten on each getView call, so they refer to the most
        // recently inflated view.
        registerOrLoginButton = (Button) container.findViewById(R.id.register_or_login);
        registerOrLoginButton.setOnClickListener(registerOrLoginListener);

        scanCardCodeButton = (Button) container.findViewById(R.id.scan_card);
        scanCardCodeButton.setOnClickListener(scanCardCodeListener);

        return container;
    }
}
