package com.albedor.liveeventapp.android.feature.login.tic;

import android.app.Activity;
import android.view.View;

import com.albedor.liveeventapp.android.base.CustomWebViewClient;

/**
 * Web view client for the TIC single sign-on pages. The page ends with the ticSsoLogin command,
 * which the inherited Commander executes.
 */
public class TicLoginWebViewClient extends CustomWebViewClient {

    public TicLoginWebViewClient(View progressBar, Activity activity) {
        // Null is passed as the third argument of CustomWebViewClient.
        super(progressBar, activity, null);
    }

    /**
     * The sign-on pages are not under the web app base URL, so they stay in the app.
     */
    @Override
    protected boolean checkForExternalLinks(String urlToBeLoaded) {
        // False for every URL, so no link is handed to another app and every page opens in this
        // web view.
        return false;
    }
}
