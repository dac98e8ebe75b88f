/*
 * First step of card registration, offering two ways to identify the card. The user can type the
 * card's chip id, which is stripped of whitespace and checked with the payment manager before
 * moving on. Or the user can start the scanner, whose result the hosting activity receives. A
 * successful check makes the activity show the details step, and a failed one shows a missing-info
 * dialog. The chip id is stored on the activity before the check runs, so the details step can
 * include it in the registration.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.card_registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.ScannerActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

public class RegisterCardFragment extends FontHandlingFragment {

    public static final String LOG_TAG = RegisterCardFragment.class.getSimpleName();

    /**
     * The activity compares this code in onActivityResult to recognize a scan result, since the
     * scanner is started from the activity and not from this fragment.
     */
    public static final int SCAN_CARD_REQUEST_CODE = 69;

    /**
     * Set by newInstance and again when the view is created, so the listeners act on the activity
     * that hosts this fragment, also after the framework has recreated it.
     */
    private PaymentCardRegistrationActivity paymentCardRegistrationController;
    private EditText cardChipId;

    public static RegisterCardFragment newInstance(PaymentCardRegistrationActivity paymentCardRegistrationActivity) {
        RegisterCardFragment fragment = new RegisterCardFragment();
        fragment.paymentCardRegistrationController = paymentCardRegistrationActivity;
        return fragment;
    }

    @Override
    public View onCreateViewExceptionSafe(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        paymentCardRegistrationController = (PaymentCardRegistrationActivity) getActivity();
        final View view = inflater.inflate(R.layout.register_payment_card, null);

        // The layout's top-up title and description views are reused: the description is hidden,
        // and the title and field hint are set for card selection.
        view.findViewById(R.id.top_up_description).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.top_up_title)).setText(getString(R.string.card_select));

        cardChipId = (EditText) view.findViewById(R.id.card_number);
        cardChipId.setHint(getString(R.string.card_chip_id));
        view.findViewById(R.id.continue_to_card_registration).setOnClickListener(proceedWithRegistrationListener);

        view.findViewById(R.id.scan_card).setOnClickListener(scanCardListener);
        ((ImageView)view.findViewById(R.id.avance_pay_card)).setImageResource(R.drawable.avance_pay_card);

        return view;
    }

    /**
     * Handles the typed path: an empty field only shows a toast; otherwise the cleaned chip id
     * goes to the server check.
     */
    private View.OnClickListener proceedWithRegistrationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (TextUtils.isEmpty(cardChipId.getText())) {
                Toast.makeText(getActivity(), "Card number should not be empty", Toast.LENGTH_SHORT).show();
            } else {

                CardIdModel cardIdModel = new CardIdModel();
                // Removes every whitespace character, so "04 A1 B2" becomes "04A1B2" before it is
                // checked and stored.
                String cardChipIdWithoutSpaces = cardChipId.getText().toString().replaceAll("\\s", "");
                cardIdModel.setCardChipId(cardChipIdWithoutSpaces);
                // Stored on the activity even if the check later fails; a retry overwrites it.
                paymentCardRegistrationController.setCardChipId(cardChipIdWithoutSpaces);

                showProgressBar(true);
                // The progress bar is hidden on both outcomes; any failure shows the same
                // missing-info dialog regardless of cause. Once the user has left the screen,
                // neither outcome acts on it.
                LeaApp.getInstance().getPaymentManager().checkCard(cardIdModel, new FutureCallback<RegisteredCardModel>() {
                    @Override
                    public void onSuccess(RegisteredCardModel result) {
                        showProgressBar(false);
                        if (isAdded()) {
                            paymentCardRegistrationController.proceedToCardDetails();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showProgressBar(false);
                        if (isAdded()) {
                            PaymentUtils.showErrorDialog(getActivity(), getString(R.string.missing_info));
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener scanCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The extra tells the scanner that this scan belongs to registration. The activity
            // serves as both context and starter so that onActivityResult is delivered to
            // PaymentCardRegistrationActivity.
            Intent intent = new Intent(paymentCardRegistrationController, ScannerActivity.class);
            intent.putExtra("intent-reason", "origin-registration");
            paymentCardRegistrationController.startActivityForResult(intent, SCAN_CARD_REQUEST_CODE);
        }
    };
}
