/*
 * Turns a command URI that carries the KPS payment result as query parameters into a
 * KpsPaymentDetails. It passes that, with a success flag, to the app-wide KpsHandler and then
 * closes the activity it was built with.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.app.Activity;
import android.net.Uri;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class KpsCommandExecutor implements CommandExecutor {

    public static final String NAME = "kpspayment";
    /**
     * Only this exact result code counts as success. The constant is compared first, so a missing
     * code gives false instead of throwing, and a code such as NOK also gives false.
     */
    private static final String KPS_RESULT_CODE_OK = "OK";
    private static final String LOG_TAG = KpsCommandExecutor.class.getSimpleName();
    /**
     * Activity hosting the command, which is finished once the result has been passed on.
     */
    private Activity context;

    public KpsCommandExecutor(Activity context) {
        this.context = context;
    }

    @Override
    public void executeCommand(Uri commandUri) {
        // Android's getQueryParameter decodes each value and returns null when the parameter is
        // absent, so missing fields reach the details object as null.
        String kpsResultCode = commandUri.getQueryParameter("kpsResultCode");
        String kpsResultResponseCode = commandUri.getQueryParameter("kpsResultResponseCode");
        String kpsOrderDescription = commandUri.getQueryParameter("kpsOrderDescription");
        String kpsTransactionId = commandUri.getQueryParameter("kpsTransactionID");
        String kpsAmount = commandUri.getQueryParameter("kpsAmount");
        String kpsResultSequenceNo = commandUri.getQueryParameter("kpsResultSequenceNo");
        String kpsSignature = commandUri.getQueryParameter("kpsSignature");
        String kpsCurrency = commandUri.getQueryParameter("kpsCurrency");

        // The constructor takes the response code seventh, after the signature, which differs from
        // the order the parameters are read in above.
        KpsPaymentDetails paymentDetails = new KpsPaymentDetails(kpsResultCode, kpsOrderDescription, kpsTransactionId, kpsAmount, kpsResultSequenceNo, kpsSignature, kpsResultResponseCode, kpsCurrency);

        // Hand the KPS result over to the handler, which updates the transaction status
        LeaApp.getInstance().getPaymentManager().getKpsHandler().onKpsResult(KPS_RESULT_CODE_OK.equals(kpsResultCode), paymentDetails);
        // Closes the hosting activity after the handoff; KpsHandler keeps its own activity
        // reference for the dialogs and screens that follow.
        context.finish();
    }
}
