/*
 * Collects the card's security number and a description, then registers the card with whichever
 * chip id or QR code the hosting PaymentCardRegistrationActivity holds from the first step. A
 * click validates only the number field and builds a CardIdModel from the activity's identifiers
 * plus that number. It then hands the model and the description to the payment manager. On success
 * it shows the returned result text and closes the activity; on failure it shows an error dialog
 * with the failure's message.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.card_registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

public class RegisterCardDetailsFragment extends FontHandlingFragment {

    private EditText cardNumberEditText;
    private EditText cardNameEditText;
    private Button registerCard;

    /**
     * Set by newInstance and again when the view is created, so it is the activity that hosts
     * this fragment, also after the framework has recreated it.
     */
    private PaymentCardRegistrationActivity paymentCardRegistrationController;

    public static RegisterCardDetailsFragment newInstance(PaymentCardRegistrationActivity paymentCardRegistrationActivity) {
        RegisterCardDetailsFragment fragment = new RegisterCardDetailsFragment();
        fragment.paymentCardRegistrationController = paymentCardRegistrationActivity;
        return fragment;
    }

    @Override
    public View onCreateViewExceptionSafe(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


        paymentCardRegistrationController = (PaymentCardRegistrationActivity) getActivity();
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // layout's root.
        final View view = inflater.inflate(R.layout.card_add_info_fragment, null);

        registerCard = (Button) view.findViewById(R.id.register_card);
        registerCard.setOnClickListener(registerCardListener);

        cardNameEditText = (EditText) view.findViewById(R.id.card_description);
        cardNumberEditText = (EditText) view.findViewById(R.id.card_security_number);

        return view;
    }

    /**
     * Receives the outcome of registerCard; finishing the activity on success ends the whole flow,
     * both steps included.
     */
    private FutureCallback<RegisteredCardModel> callback = new FutureCallback<RegisteredCardModel>() {
        @Override
        public void onSuccess(RegisteredCardModel result) {
            Toast.makeText(paymentCardRegistrationController, result.getResult(), Toast.LENGTH_SHORT).show();
            paymentCardRegistrationController.finish();
        }

        @Override
        public void onFailure(Throwable t) {
            PaymentUtils.showErrorDialog(getActivity(), t.getMessage());
        }
    };

    private View.OnClickListener registerCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the number is required; an empty description is sent as an empty string.
            if (TextUtils.isEmpty(cardNumberEditText.getText())) {
                Toast.makeText(getActivity(), "Enter card number", Toast.LENGTH_SHORT).show();
            } else {

                CardIdModel cardIdModel = new CardIdModel();
                // After a scan the chip id is null, and on the typed path the QR code stays null
                // unless a scan happened earlier, so usually only one identifier is set.
                cardIdModel.setCardChipId(paymentCardRegistrationController.getCardChipId());
                cardIdModel.setCardQrCode(paymentCardRegistrationController.getCardQrCode());
                String cardNumber = cardNumberEditText.getText().toString();
                cardIdModel.setCardSerialNumber(cardNumber);

                LeaApp.getInstance().getPaymentManager().registerCard(cardIdModel, cardNameEditText.getText().toString(), callback);
            }
        }
    };
}
