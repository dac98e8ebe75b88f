/*
 * Turns a web-app share command into a native Facebook link share. The command's "p" query
 * parameter is Base64-decoded, stripped of its "link=" prefix and URL-decoded. The text after its
 * last "title=" becomes the share title, and the whole decoded link, appended to the configured
 * base URL, becomes the shared URL. A share dialog is then shown on the held activity, and a flag
 * is recorded in the app's shared preferences storage.
 */
package com.albedor.liveeventapp.android.feature.social_media;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ShareOnFacebookExecutor implements CommandExecutor {

    public static final String NAME = "shareWithFacebook";

    /**
     * Preference key set to true each time the share dialog is requested.
     */
    public static final String FB_LINK_SHARED = "fb-link-shared";
    private static final String LOG_TAG = ShareOnFacebookExecutor.class.getSimpleName();

    private Activity activity;

    public ShareOnFacebookExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri commandData) {
        startShareAction(parseAndExtractUrlAndTitle(commandData));
    }

    private Pair<String, String> parseAndExtractUrlAndTitle(Uri commandData) {
        // The facebook link is received Base64-encoded in the "p" parameter.
        // The decoded text starts with "link=" and the title follows the last "title=".
        byte[] base64DecodedLinkBytes = Base64.decode(commandData.getQueryParameter("p"), Base64.DEFAULT);
        // Drops the five-character "link=" prefix; decoded text shorter than five characters makes
        // substring throw.
        String link = new String(base64DecodedLinkBytes).substring("link=".length());
        String decodedLink = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // reached in practice and decodedLink is set here.
            decodedLink = URLDecoder.decode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The 6 is the length of "title=", e.g. "news/42?title=Gig" gives "Gig"; without any
        // "title=", lastIndexOf returns -1 and the title becomes the text from index 5 onward.
        String fbContentTitle = decodedLink.substring(decodedLink.lastIndexOf("title=") + 6);
        String fbUrl = LeaApp.getInstance().getConfigurationService().getBaseUrl() + "/" + decodedLink;

        // Order matters: first is the title and second is the URL, as startShareAction reads them.
        return new Pair<>(fbContentTitle, fbUrl);
    }

    private void startShareAction(Pair<String, String> shareValues) {
        String fbContentTitle = shareValues.first;
        String fbUrl = shareValues.second;

        ShareLinkContent fbShareContent = new ShareLinkContent.Builder()
                .setContentTitle(fbContentTitle)
                .setContentUrl(Uri.parse(fbUrl))
                .build();
        Log.d(LOG_TAG, "should show fb content sharing");
        ShareDialog.show(activity, fbShareContent);
        // Stored right after the dialog is requested, without waiting for the user to finish or
        // cancel the share.
        LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(FB_LINK_SHARED, true);
    }

}
