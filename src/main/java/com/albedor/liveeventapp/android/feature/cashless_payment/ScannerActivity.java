/*
 * Runs a camera QR scanner for card registration or top-up and routes each accepted code by the
 * INTENT_REASON extra. Resume asks for the camera permission and starts the camera unless the user
 * has declined it, and pause stops it. Every decoded code goes to handleResult, which rejects
 * codes without the expected prefix and otherwise shows a confirmation dialog with the number from
 * the b parameter. Confirming either checks the card and returns the raw code as the activity
 * result, or loads the card status and opens TopUpCardActivity. Every path back to scanning
 * registers the handler again and restarts the camera.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Class used for scanning the qr code from either an existing card or a top-up.
 */

public class ScannerActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler {

    public static final String INTENT_KEY_SCANNED_QR_CODE = "scanned_qr_code";
    public static final String INTENT_REASON = "intent-reason";
    public static final String INTENT_ORIGIN_REGISTRATION = "origin-registration";
    public static final String INTENT_ORIGIN_TOP_UP = "origin-top-up";
    /**
     * Request code matched in onRequestPermissionsResult; other request codes are ignored there.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 2;

    private ZBarScannerView mScannerView;
    /**
     * Set only when the camera permission is refused and never reset, so for the rest of this
     * activity's life the permission is not asked again and the camera is not started.
     */
    private boolean userDeclinedPermission = false;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        mScannerView = (ZBarScannerView) findViewById(R.id.scanner_view);
        mScannerView.setResultHandler(this);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.scanner_activity);
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        checkForCameraPermission();

        mScannerView.setResultHandler(this);// Register ourselves as a handler for scan results.
        // Only a recorded refusal skips starting the camera here.
        if (!userDeclinedPermission) {
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPauseExceptionSafe() {
        super.onPauseExceptionSafe();

        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(final Result rawResult) {

        // Uri.parse accepts any string, so parsing before the validity check does not fail on
        // foreign codes.
        Uri uri = Uri.parse(rawResult.getContents());

        final DialogHelper dialogHelper = new DialogHelper();

        // A rejected code restarts scanning right away, with the error dialog shown over the
        // preview.
        if (!isValidQrCode(rawResult.getContents())) {
            PaymentUtils.showErrorDialog(ScannerActivity.this, getString(R.string.invalid_qr_code));
            if (mScannerView != null) {
                mScannerView.startCamera();
                mScannerView.setResultHandler(ScannerActivity.this);
            }
        } else {
            String scannedCardNumber = uri.getQueryParameter("b");
            dialogHelper.showCardRegistrationDialog(ScannerActivity.this,
                    getString(R.string.card_title),
                    R.drawable.refresh_button,
                    getString(R.string.card_number) + ":\n " + scannedCardNumber,
                    getString(R.string.next_button), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The starting intent must set INTENT_REASON, because equals is called
                            // on this value; for any value other than the two origins the click
                            // does nothing and scanning is not restarted.
                            String intentFrom = getIntent().getStringExtra(INTENT_REASON);
                            CardIdModel cardIdModel = new CardIdModel();
                            // The card is identified by the whole scanned text.
                            cardIdModel.setCardQrCode(rawResult.getContents());
                            if (intentFrom.equals(INTENT_ORIGIN_REGISTRATION)) {

                                LeaApp.getInstance().getPaymentManager().checkCard(cardIdModel,
                                        new FutureCallback<RegisteredCardModel>() {
                                            @Override
                                            public void onSuccess(RegisteredCardModel result) {
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra(INTENT_KEY_SCANNED_QR_CODE,
                                                        rawResult.getContents());
                                                // Registration callers receive the raw code under
                                                // INTENT_KEY_SCANNED_QR_CODE with RESULT_OK.
                                                setResult(RESULT_OK, returnIntent);
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                // Registration failures show the generic
                                                // missing-info text rather than the error's message,
                                                // unlike the top-up branch.
                                                PaymentUtils.showErrorDialog(ScannerActivity.this,
                                                        getString(R.string.missing_info));
                                                mScannerView.setResultHandler(ScannerActivity.this);
                                                mScannerView.startCamera();
                                            }
                                        });
                            } else if (intentFrom.equals(INTENT_ORIGIN_TOP_UP)) {
                                PaymentManager paymentManager = LeaApp.getInstance().getPaymentManager();
                                paymentManager.getCardStatus(cardIdModel,
                                        new FutureCallback<RegisteredCardModel>() {
                                            @Override
                                            public void onSuccess(RegisteredCardModel result) {
                                                // The scanner is not finished here, so going back
                                                // from the top-up screen returns to this activity,
                                                // which restarts the camera in onResume.
                                                Intent intent = new Intent(ScannerActivity.this,
                                                        TopUpCardActivity.class);
                                                intent.putExtra("selected-card", result);
                                                ScannerActivity.this.startActivity(intent);
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                PaymentUtils.showErrorDialog(ScannerActivity.this,
                                                        t.getMessage());
                                                mScannerView.setResultHandler(ScannerActivity.this);
                                                mScannerView.startCamera();
                                            }
                                        });
                            }
                        }
                    },
                    getString(R.string.scan_button), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This second dialog button dismisses the match and resumes scanning.
                            mScannerView.setResultHandler(ScannerActivity.this);
                            mScannerView.startCamera();
                        }
                    });
        }

    }

    private boolean isValidQrCode(String qrCode) {
        // The prefix test is case-sensitive, so a code written with a lower-case scheme or host is
        // rejected.
        return qrCode.startsWith("HTTPS://APAY.CH/?b=");
    }

    //Check for camera permission for Marshmallow and above
    private void checkForCameraPermission() {

        // No request is made when the permission is already granted or was refused earlier in this
        // activity.
        if (userDeclinedPermission || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.CAMERA },
                PERMISSION_REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result array, which arrives when the request is interrupted, counts as a
            // refusal.
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                userDeclinedPermission = true;
                DialogHelper dialogHelper = new DialogHelper();
                // The dialog's button only closes the activity, since scanning cannot go on
                // without the camera.
                dialogHelper.showCardRegistrationDialog(ScannerActivity.this,
                        getString(R.string.camera_permission_denied_title),
                        R.drawable.refresh_button,
                        getString(R.string.camera_permission_denied_text),
                        getString(R.string.next_button), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ScannerActivity.this.finish();
                            }
                        });
            }
        }
    }

}
