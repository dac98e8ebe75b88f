package com.albedor.liveeventapp.android.base.helper;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Toasts the message given in the "msg" parameter of the command url.
 */
public class MessageExecutor implements CommandExecutor {
    public static final String NAME = "showMessage";
    private static final String LOG_TAG = MessageExecutor.class.getSimpleName();
    private Activity activity;

    public MessageExecutor(final Activity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public void executeCommand(final Uri command) {
        // Placeholder text shown when the command url has no "msg" parameter.
        String msg = "(. )( .)";
        String received = command.getQueryParameter("msg");

        if (received != null) {
            try {
                // The page encodes the message twice and getQueryParameter decodes it once, so it
                // is decoded a second time here; one that does not decode again is shown as it came.
                msg = URLDecoder.decode(received, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                msg = received;
                Log.d(LOG_TAG, "Failed to decode message: " + e.getMessage());
            }
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
