/*
 * Turns a single sign-on command URI into a saved login: it reads the "email" and "userId" query
 * parameters, stores them as a login through the app's account manager, and then calls LoginUtils
 * to update the token.
 */
package com.albedor.liveeventapp.android.feature.login.tic;

import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class TicLoginCommandExecutor implements CommandExecutor {

    public static final String NAME = "ticSsoLogin";
    private static final String LOG_TAG = TicLoginCommandExecutor.class.toString();

    @Override
    public void executeCommand(Uri commandUri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
        // A missing parameter yields null from getQueryParameter, and that null is stored
        // unchanged in the login response.
        String username = commandUri.getQueryParameter("email");
        String userId = commandUri.getQueryParameter("userId");
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();

        LoginResponse loginResponse = new LoginResponse();
        loginResponse.setUsername(username);
        loginResponse.setEndUserId(userId);

        accountManager.saveLogin(loginResponse);

        LoginUtils.updateTokenAfterSuccessfulLoginOrLogout();
    }

}
