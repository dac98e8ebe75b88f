/*
 * Shows or hides the progress view according to the command URI's isActive query parameter;
 * nothing else in the URI is read.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * This class shows or hides the progress bar depending on the "isActive" query parameter of the
 * command URI.
 */
public class ShowSpinnerExecutor implements CommandExecutor {

    public static final String NAME = "showSpinner";

    private static final String LOG_TAG = ShowSpinnerExecutor.class.getSimpleName();

    private Activity activity;
    private View progressBar;

    public ShowSpinnerExecutor(Activity activity, View progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void executeCommand(Uri commandUri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
        // parseBoolean is true only for "true" in any letter case, so a missing parameter (null)
        // or a value such as "1" hides the spinner.
        boolean isActive = Boolean.parseBoolean(commandUri.getQueryParameter("isActive"));
        // Without a progress view the command is only logged.
        if (progressBar != null) {
            progressBar.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    }
}
