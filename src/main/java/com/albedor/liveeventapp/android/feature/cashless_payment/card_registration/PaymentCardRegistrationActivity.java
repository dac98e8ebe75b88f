/*
 * Hosts the two-step card registration. It first shows RegisterCardFragment, then swaps in
 * RegisterCardDetailsFragment once a card is identified, either by a chip id the fragment sets or
 * by a QR code returned from the scanner. It keeps both identifiers so the details step can read
 * them when it sends the registration.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.card_registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;

public class PaymentCardRegistrationActivity extends FragmentHandlingActivity {

    private String cardQrCode;
    private String cardChipId;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.fragment_activity);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        RegisterCardFragment fragment = RegisterCardFragment.newInstance(this);
        setFragment(fragment);

        setTitle(getString(R.string.card_overview_register_title));
    }

    public void proceedToCardDetails() {
        RegisterCardDetailsFragment detailsFragment = RegisterCardDetailsFragment.newInstance(this);
        setFragment(detailsFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner is started through this activity, so its result arrives here and not in the
        // fragment.
        if (resultCode == Activity.RESULT_OK
                && requestCode == RegisterCardFragment.SCAN_CARD_REQUEST_CODE
                && data.hasExtra("scanned_qr_code")) {

            cardQrCode = data.getStringExtra("scanned_qr_code");
            // Clearing the chip id leaves the scanned QR code as the only identifier, even if a
            // chip id was typed before scanning.
            cardChipId = null;
            proceedToCardDetails();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getCardQrCode() {
        return cardQrCode;
    }

    public String getCardChipId() {
        return cardChipId;
    }

    public void setCardChipId(String cardChipId) {
        this.cardChipId = cardChipId;
    }

}
