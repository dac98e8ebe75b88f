/*
 * Base activity that enforces a minimum app version each time it resumes. On resume, if
 * shouldRunUpdateEnforcement allows it, a local broadcast receiver for the version-not-OK action
 * is registered. Then, when the device is online, the update manager is asked to check the
 * version, with a runnable that sends the user to the terms screen if terms exist but are not yet
 * accepted. A not-OK broadcast shows a two-button dialog that either opens the store URL or closes
 * the activity. The receiver is unregistered on pause, so broadcasts arriving while the activity
 * is paused are not handled.
 */
package com.albedor.liveeventapp.android.feature.update_enforcement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.TermsOfUseActivity;
import com.albedor.liveeventapp.android.base.exception_handling.ExceptionSafeActivity;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class UpdateEnforcementActivity extends ExceptionSafeActivity {

    private static final String LOG_TAG = UpdateEnforcementActivity.class.toString();
    /**
     * Handles the manager's version-not-OK broadcast by asking the user to update or exit; both
     * choices finish this activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The store URL is read from the broadcast intent captured by onReceive at
                    // click time, under the key the manager used when sending.
                    String androidStoreUrl = intent.getExtras().getString(UpdateEnforcementManager.ANDROID_STORE_URL_EXTRA_KEY);
                    Log.d(LOG_TAG, String.format("LeaApp is about to redirect to Google Play Store [%s]", androidStoreUrl));
                    Intent updateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidStoreUrl));
                    startActivity(updateAppIntent);
                    finish();
                }
            };

            final DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            };

            final DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showTwoButtonDialog(UpdateEnforcementActivity.this,
                    R.string.updateEnforcement_versionNoLongerSupported,
                    R.string.updateEnforcement_update, R.string.updateEnforcement_exit,
                    onClickListener, onClickListenerNegative);
        }
    };
    /**
     * Passed to the manager, which runs it only after a successful version check whose response
     * parsed without error.
     */
    private Runnable checkTermsRunnable = new Runnable() {
        @Override
        public void run() {
            // if there are terms here check if they have been accepted
            if (LeaApp.getInstance().getTermsAndConditionsUrl() != null) {
                boolean termsAccepted = LeaApp.getInstance()
                        .getSharedPreferencesStorage()
                        .readBoolean(
                                "terms-of-use-accepted",
                                false);
                // A missing flag reads as false, so a user who never accepted is redirected to the
                // terms screen and this activity finishes.
                if (!termsAccepted) {
                    Intent intent = new Intent(UpdateEnforcementActivity.this, TermsOfUseActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Subclasses may override this to return false, which skips both the receiver registration and
     * the version check on resume.
     */
    public boolean shouldRunUpdateEnforcement() {
        return true;
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        if (shouldRunUpdateEnforcement()) {
            IntentFilter intentFilter = new IntentFilter(UpdateEnforcementManager.VERSION_NOT_OK_ACTION);
            // Registered before the check starts, so the broadcast sent when the response arrives
            // reaches this receiver while the activity is resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            if (LoginUtils.hasInternetConnection(UpdateEnforcementActivity.this, true)) {
                // Without a connection no check runs, so neither the update dialog nor the terms
                // runnable is triggered from here.
                LeaApp.getInstance().getUpdateEnforcementManager().checkVersionAndNotifyIfNotOk(checkTermsRunnable);
            }
        }
    }

    @Override
    protected void onPauseExceptionSafe() {
        super.onPauseExceptionSafe();
        // Pairs with the registration in onResumeExceptionSafe, which happens only when
        // shouldRunUpdateEnforcement returned true.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Loads the cached or bundled menu through the manager; parse and encoding failures are logged
     * and swallowed, so the caller continues with whatever menu is already set.
     */
    public void loadMenuFromLocalStorage() {
        try {
            LeaApp.getInstance().getUpdateEnforcementManager().loadMenuItemsWhenOffline();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Failed to get local storage menu items");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Failed to get local storage menu items");
        }
    }
}
