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
        // Placeholder text shown only when decoding fails with an encoding error.
        String msg = "(. )( .)";

        try {
            // getQueryParameter already decodes the value, so this decodes a second time; a "+"
            // turns into a space, and a missing "msg" is passed as null to decode, which throws.
            msg = URLDecoder.decode(command.getQueryParameter("msg"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(LOG_TAG, "Failed to decode message: " + e.getMessage());
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
