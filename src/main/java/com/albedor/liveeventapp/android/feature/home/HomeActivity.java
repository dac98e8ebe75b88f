/*
 * Main screen that starts the app's online checks and routes incoming links. On create it logs the
 * launching intent, sets up the Facebook SDK and its callback manager, and, when a connection is
 * available, does three things: it starts transaction auto-retry if payments are enabled, it
 * reports a rooted device to the server, and it logs any push extras. On resume, a data URI
 * carrying both "data" and "menu" query parameters is Base64-decoded into a template URL and
 * opened together with a fallback for that menu item. Activity results go to the current
 * WebViewFragment first and then to Facebook, and new intents that name a drawer element select
 * it.
 */
package com.albedor.liveeventapp.android.feature.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.AutoRetryHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.SecurityUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.WrappedPaymentResponseHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.geofence.GoogleApiClientActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends GoogleApiClientActivity {

    private static final String FIREBASE_ATTRS = "FIREBASE_ACTIVITY";
    private static final String LOG_TAG = HomeActivity.class.getSimpleName();
    private static final String SHARED_PREFS = "SHARED-PREFS-MENU";
    private static final String PAYMENT_ENABLED = "PAYMENT-ENABLED";
    /**
     * Created in onCreateExceptionSafe and used in onActivityResult, so results arriving before
     * creation would find it null.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        Intent receivedIntent = getIntent();
        if (receivedIntent.getData() != null) {
            Log.d(LOG_TAG, receivedIntent.getDataString());
        }
        if (receivedIntent.getExtras() != null) {
            Log.d(LOG_TAG, receivedIntent.getExtras().toString());
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // The offline case skips auto-retry, the root check and the push-extras logging entirely.
        if (LoginUtils.hasInternetConnection(this, false)) {
            if (shouldCallGetAvailableTransactions()) {
                new AutoRetryHandler().startAutoRetry(this);
            }
            checkIfDeviceIsRooted();
            // Push extras are only logged here; every key in the bundle is printed together with
            // its value and value type.
            if (getIntent().hasExtra(FIREBASE_ATTRS)) {
                Log.d(LOG_TAG, getIntent().getExtras().getString(FIREBASE_ATTRS));
                Bundle bundle = getIntent().getExtras();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    Log.d("DATA_SENT", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
        }
    }

    /**
     * Returns true only when config "shouldSkip" is false, the private PAYMENT-ENABLED preference
     * is true (false if never written), and the config has a "paymentUrls" path.
     */
    private boolean shouldCallGetAvailableTransactions() {
        if (!LeaApp.getInstance().getConfig().getBoolean("shouldSkip")) {
            return LeaApp.getInstance().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(PAYMENT_ENABLED, false) &&
                    LeaApp.getInstance().getConfig().hasPath("paymentUrls");
        } else {
            return false;
        }
    }

    /**
     * Only a rooted device triggers a network call; the reply is checked only to log whether the
     * server answered with the OK status.
     */
    private void checkIfDeviceIsRooted() {
        if (SecurityUtils.isDeviceRooted()) {
            FutureCallback<Response> futureCallback = new FutureCallback<Response>() {
                @Override
                public void onSuccess(Response result) {
                    // A parse failure on the "result" field is caught and logged, so a malformed
                    // reply never reaches the caller.
                    JSONObject responseJson = WrappedPaymentResponseHandler.extractResponseJsonObject(result);
                    try {
                        if (responseJson.getString("result").equals(GeneralResponseModel.RESULT_STATUS_OK)) {
                            Log.d(LOG_TAG, "Server notified of rooted device");
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Failed parsing rooted device response", e);
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            };
            // The callback is attached to the returned future, so onCreate does not wait for the
            // server.
            LeaApp.getInstance().getServices().sendRootedDeviceNotification().addCallback(futureCallback);
        } else {
            Log.d(LOG_TAG, "Device is not rooted");
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.home_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The current WebViewFragment is forwarded the result explicitly before Facebook's
        // callback manager sees the same request code.
        if (getCurrentFragment() instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) getCurrentFragment();
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        // Both query parameters must be present; a URI with only one of them is left untouched and
        // nothing is opened.
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("data") != null
                && getIntent().getData().getQueryParameter("menu") != null) {
            // Arguments
            String base64Encoded = getIntent().getData().getQueryParameter("data");
            // The "data" parameter holds a Base64 template URL, which is decoded here and then
            // resolved with no extra arguments.
            String decodedTemplateUrl = new String(Base64.decode(base64Encoded.getBytes(), Base64.DEFAULT));
            String startingUrl = resolveTemplateUrl(decodedTemplateUrl, null);

            // Fallback url
            String menuItem = getIntent().getData().getQueryParameter("menu");
            String fallBackUrl = resolveFallbackUrl(menuItem);
            openItemWithArguments(startingUrl, fallBackUrl);
            // Clearing the data stops the same link from being reopened on every later resume,
            // since the check above then fails.
            getIntent().setData(null);
        }
    }

    @Override
    public void onNewIntentExceptionSafe(Intent intent) {
        super.onNewIntentExceptionSafe(intent);
        // singleTop: starts that name a drawer item arrive here instead of in onCreate
        if (intent.hasExtra(DRAWER_ELEMENT_ID)) {
            selectItemFromDrawer(intent.getStringExtra(DRAWER_ELEMENT_ID));
        }
    }
}
