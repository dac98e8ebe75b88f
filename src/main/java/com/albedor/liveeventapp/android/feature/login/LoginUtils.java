package com.albedor.liveeventapp.android.feature.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;

import java.util.List;

public class LoginUtils {

    /**
     * Request code for the login activity; callers match it in onActivityResult to pick up the
     * positions stored below.
     */
    public static final int LOGIN_REQUEST_CODE = 8695;
    public static final String EXTRA_AFTER_LOGIN_SELECTED_POSITION = "nPosition";
    public static final String EXTRA_AFTER_LOGIN_PREV_POSITION = "pPosition";

    private static final String LOG_TAG = LoginUtils.class.getSimpleName();

    /**
     * Shows a login required hint and opens the LoginActivity
     *
     * @param activity the caller activity
     * @param newPosition selected menu item position
     * @param prevPosition the previous selected menu item position
     */
    public static void performRequiredLogin(final Activity activity, int newPosition, int prevPosition) {
        final String requireLoginHintTextString;

        // TODO - do not use reflection for string resources
        int requireLoginHintTextTextId =
                activity.getResources()
                        .getIdentifier("login_required_message", "string", activity.getPackageName());
        // getIdentifier returns 0 if the string is missing, and getString(0) then throws.
        requireLoginHintTextString = activity.getString(requireLoginHintTextTextId);

        // The toast is posted to the UI thread so the method can also be called from a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, requireLoginHintTextString, Toast.LENGTH_LONG).show();
            }
        });

        Intent callbackAfterLogin = new Intent();
        // Allocate intent for launching back the desired activity after a success login
        callbackAfterLogin.putExtra(EXTRA_AFTER_LOGIN_SELECTED_POSITION, newPosition);
        callbackAfterLogin.putExtra(EXTRA_AFTER_LOGIN_PREV_POSITION, prevPosition);
        // The positions are kept in shared preferences as well as the Intent extras, so they are
        // still available if the login result Intent is not returned.
        LeaApp.getInstance().getSharedPreferencesStorage().storeInt(EXTRA_AFTER_LOGIN_SELECTED_POSITION, newPosition);
        LeaApp.getInstance().getSharedPreferencesStorage().storeInt(EXTRA_AFTER_LOGIN_PREV_POSITION, prevPosition);
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        loginIntent.putExtra(LoginFragment.EXTRA_CALLBACK_AFTER_LOGIN, callbackAfterLogin);
        // The callback Intent goes to LoginFragment via EXTRA_CALLBACK_AFTER_LOGIN and comes back
        // as the result data once login succeeds.
        activity.startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
    }

    /**
     * Check if device has internet connection
     *
     * @param context the context used to reach the connectivity service
     * @param showAlert whether to show an error dialog when there is no connection
     * @return true if there is a connected active network
     */
    public static boolean hasInternetConnection(final Context context, final boolean showAlert) {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network counts only while it is connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            if (showAlert) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showErrorDialog(context, context.getString(R.string.dialog_noInternetConnection));
            }
            return false;
        }
        return true;
    }

    /**
     * Get the position of a feature menu item.
     *
     * @param name the feature name
     * @return position of the feature menu option or 0 if the menu item is not found
     */
    public static int getFeaturePosition(String name) {
        List<MenuItemDataModel> menuItemDataModels = LeaApp.getInstance().getMenuItems();
        for (int i = 0; i < menuItemDataModels.size(); i++) {
            if (menuItemDataModels.get(i).getName().equals(name)) {
                return i;
            }
        }
        // Returns 0 both for the first item and for a name that is not found, so callers cannot
        // tell the two apart.
        return 0;
    }

    /**
     * Sends the stored Firebase token to the backend after login or logout.
     */
    public static void updateTokenAfterSuccessfulLoginOrLogout() {
        String token =
            LeaApp.getInstance().getSharedPreferencesStorage().readString("firebase-refreshed-token", null);
        // Nothing is sent when no token has been stored yet, for example an empty string or a
        // missing key.
        if (!TextUtils.isEmpty(token)) {
            LeaApp.getInstance().getServices().updateToken(token).addCallback(new FutureCallback<Response>() {
                @Override
                public void onSuccess(Response result) {
                    // Both outcomes are only logged; there is no retry.
                    Log.d(LOG_TAG, "Firebase token updated with status: " + result.getStatusReasonPhrase());
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(LOG_TAG, "Firebase token update failed", t);
                }
            });
        }
    }
}
