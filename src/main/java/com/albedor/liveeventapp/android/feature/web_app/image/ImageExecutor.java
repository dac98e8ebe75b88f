/*
 * Turns an openImage command into a screen change. The imageUrl and title query parameters of the
 * command Uri are copied into intent extras, and ImageActivity is started from the held activity;
 * that activity later appends the image path to its base URL.
 */
package com.albedor.liveeventapp.android.feature.web_app.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Opens an interactive in-app WebView of an image URL
 */
public class ImageExecutor implements CommandExecutor {
    /**
     * Commander registers this executor under this key and matches it against the commandName
     * query parameter.
     */
    public static final String NAME = "openImage";
    private static final String LOG_TAG = ImageExecutor.class.toString();
    private final Activity currentActivity;

    public ImageExecutor(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void executeCommand(Uri fullUri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", fullUri));

        Intent intent = new Intent(currentActivity, ImageActivity.class);
        String imageUrl = fullUri.getQueryParameter("imageUrl");
        intent.putExtra(ImageActivity.IMAGE_URL_EXTRA_KEY, imageUrl);

        String title = fullUri.getQueryParameter("title");
        intent.putExtra(ImageActivity.TITLE_EXTRA_KEY, title);

        currentActivity.startActivity(intent);
    }

}
