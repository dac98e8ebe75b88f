/*
 * Sets the current activity's title from the command URI's "title" query parameter, in capitals
 * when the config's navigationAllCaps flag is true.
 */
package com.albedor.liveeventapp.android.base;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class SetActionBarTitleExecutor implements CommandExecutor {

    public static final String NAME = "setActionBarTitle";

    private static final String LOG_TAG = SetActionBarTitleExecutor.class.getSimpleName();
    private final Activity currentActivity;

    public SetActionBarTitleExecutor(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void executeCommand(Uri uri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", uri));

        String title = uri.getQueryParameter("title");
        // A missing title skips the capitals step and goes to setTitle as null. toUpperCase uses
        // the default locale that LeaApp sets at start.
        if (title != null && LeaApp.getInstance().getConfig().getBoolean("navigationAllCaps")) {
            title = title.toUpperCase();
        }
        currentActivity.setTitle(title);
    }
}
