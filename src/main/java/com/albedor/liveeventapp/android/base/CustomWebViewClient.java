/*
 * Steers a WebView's navigation and page lifecycle for the app. Each link is offered first to
 * Commander, then to the external-link check, then to the message-board login check, and the first
 * one that claims it stops the WebView's own load. init reads the command URLs, base URL, in-app
 * allow list and white-listing flag from the app config. Page start shows the progress bar; page
 * finish runs the rate-app check, logs a Firebase page event with the previous page as referrer,
 * hides the bar and sets HomeActivity's drawer indicator. HTTP auth challenges are answered with
 * credentials from the config.
 */
package com.albedor.liveeventapp.android.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.web_app.EncryptionHelper;
import com.albedor.liveeventapp.android.feature.web_app.MessageBoardPermissionChecker;
import com.albedor.liveeventapp.android.feature.web_app.commander.Commander;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;

public class CustomWebViewClient extends WebViewClient {

    private static final String LOG_TAG = CustomWebViewClient.class.toString();

    private EncryptionHelper encryptionHelper = new EncryptionHelper();

    private Commander commander;
    private String baseUrl;

    private View progressBar;
    private Activity context;

    /**
     * URL prefixes outside baseUrl that still load inside the WebView instead of going to the
     * browser; empty when the config has no such list.
     */
    private List<String> urlsOpenedInTheApp;
    private boolean shouldIgnoreWhiteListing;

    private DialogHelper dialogHelper;

    private MessageBoardPermissionChecker messageBoardPermissionChecker;

    //firebase analytics
    private String previousUrl;
    /**
     * Page that counts as home for the drawer indicator; may be null, and resolveMenuIcon then
     * uses the back history instead.
     */
    private String startingUrl;


    public CustomWebViewClient(View progressBar, Activity context, String startingUrl) {
        init(progressBar, context);
        this.startingUrl = startingUrl;
    }

    /**
     * The web_app.commandUrl, commandUrlExt and baseUrl keys and ignoreWhiteListing must exist,
     * since Typesafe Config's getString and getBoolean throw when a path is missing; only
     * urlsOpenedInTheApp is optional.
     */
    protected void init(View progressBar, Activity context) {
        this.progressBar = progressBar;
        this.context = context;

        Config config = LeaApp.getInstance().getConfig();
        String commandUrl = config.getString("web_app.commandUrl");
        String commandUrlExternal = config.getString("web_app.commandUrlExt");

        commander = new Commander(context, commandUrl, commandUrlExternal, this.progressBar);

        baseUrl = config.getString("web_app.baseUrl");
        messageBoardPermissionChecker = new MessageBoardPermissionChecker(context, baseUrl);

        if (config.hasPath("urlsOpenedInTheApp")) {
            urlsOpenedInTheApp = config.getStringList("urlsOpenedInTheApp");
        } else {
            urlsOpenedInTheApp = new ArrayList<>();
        }
        shouldIgnoreWhiteListing = config.getBoolean("ignoreWhiteListing");

        dialogHelper = new DialogHelper();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Config config = LeaApp.getInstance().getConfig();
        boolean basicAuthenticationEnabled = false;
        Config authenticationConfig = null;
        // Credentials are used only when the basicAuthentication section exists and its enabled
        // flag is true; the password is stored encrypted and decrypted on each challenge.
        if (config.hasPath("web_app.basicAuthentication")) {
            authenticationConfig = config.getConfig("web_app.basicAuthentication");
            basicAuthenticationEnabled = authenticationConfig.getBoolean("enabled");
        }

        if(basicAuthenticationEnabled) {
            String username = authenticationConfig.getString("username");
            String encryptedPassword = authenticationConfig.getString("encryptedPassword");
            String password = encryptionHelper.decryptString(encryptedPassword);
            handler.proceed(username, password);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(LOG_TAG, String.format("onReceivedError with errorCode [%s] and description [%s]",
                errorCode, description));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlToBeLoaded) {
        boolean shouldOverrideUrlLoading = true;
        // A stored flag marks a YouTube video that was just started: it is reset, and this one
        // navigation is swallowed by returning true.
        if (LeaApp.getInstance().getSharedPreferencesStorage().readBoolean("youtube-video-started", false)) {
            LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean("youtube-video-started", false);
        } else {
            Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + urlToBeLoaded);

            try {
                // The order matters: || stops at the first check that claims the URL, so command
                // URLs never reach the external-link check, and returning true keeps the WebView
                // from loading the URL.
                if (checkCommander(urlToBeLoaded) || checkForExternalLinks(urlToBeLoaded) || messageBoardPermissionChecker.shouldRedirectToLoginWhenReportingMessage(urlToBeLoaded)) {
                    return shouldOverrideUrlLoading;
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "There was a problem in shouldOverrideUrlLoading", e);
            }
            // WebViewClient's default returns false, so the WebView loads the URL itself.
            shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, urlToBeLoaded);
        }
        return shouldOverrideUrlLoading;
    }

    /**
     * The result is true only when the URL starts with neither baseUrl nor any allowed prefix.
     * Once the flag turns false inside the loop it stays false. Example with baseUrl A and list
     * [B]: a URL under B starts as true, the loop sets it false, and it stays in the app; a URL
     * under C stays true and goes to the browser. With ignoreWhiteListing set, the result is
     * always false.
     */
    protected boolean checkForExternalLinks(String urlToBeLoaded) {
        boolean shouldOpenBrowser = false;

        if (!shouldIgnoreWhiteListing) {
            if (!urlToBeLoaded.startsWith(baseUrl)) {
                shouldOpenBrowser = true;
            }else{
                shouldOpenBrowser = false;
            }
            for (String allowed : urlsOpenedInTheApp) {
                if (shouldOpenBrowser && !urlToBeLoaded.startsWith(allowed)) {
                    shouldOpenBrowser = true;
                }else {
                    shouldOpenBrowser = false;
                }
            }
            if (shouldOpenBrowser) {
                openUrlInExternalBrowser(urlToBeLoaded);
            }
        }
        return shouldOpenBrowser;
    }

    /**
     * Returns true only when Commander recognised the URL as a command and ran it.
     */
    protected boolean checkCommander(String urlToBeLoaded) {
        Log.d(LOG_TAG, String.format("checkCommander with url [%s]", urlToBeLoaded));
        boolean isCommand = true;
        if (commander.isUrlWithCommand(urlToBeLoaded)) {
            commander.executeCommand(urlToBeLoaded);
        } else {
            isCommand = false;
        }
        return isCommand;
    }

    private void openUrlInExternalBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        // The browser is not opened straight away; the intent goes to a confirmation dialog first.
        dialogHelper.showConfirmationDialog(context, R.string.dialog_openLinkInBrowser, i);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "There was a problem in onPageStarted", e);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Stays null when the activity is not a NavigationDrawerActivity.
        String selectedItemName =null;
        if(context instanceof NavigationDrawerActivity) {
            selectedItemName = ((NavigationDrawerActivity)  context).getSelectedItemName();
        }
        // Runs on every finished page, ahead of the analytics event and before the progress bar
        // hides.
        RateAppHelper rateAppHelper = new RateAppHelper(this.context,url, selectedItemName);
        rateAppHelper.openRateAppIfPreconditionsAreMet();

        try {
            Log.d(LOG_TAG, String.format("Url [%s] finished loading", url));
            pushEventOnTagManager(view, url);
            progressBar.setVisibility(View.GONE);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "There was a problem in onPageFinished", e);
        }
        // Called outside the try, so an exception here is not caught as the ones above are.
        resolveMenuIcon(view, url);
        super.onPageFinished(view, url);
    }

    /**
     * Three cases decide the indicator. An artist URL always shows it. With a startingUrl, it
     * shows only on an exact match with that URL, and the history is cleared there so Back cannot
     * go behind home. Without one, it shows when the WebView has no page to go back to.
     */
    private void resolveMenuIcon(WebView view, String url) {

        if (context instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) context;
            if (isGSCHArtistUrl(url)) {
                homeActivity.setDrawerIndicatorEnabled(true);
            } else if (startingUrl != null) {
                boolean setToDefault = startingUrl.equals(url);
                if (setToDefault) {
                    view.clearHistory();
                }

                homeActivity.setDrawerIndicatorEnabled(setToDefault);

            } else {
                homeActivity.setDrawerIndicatorEnabled(!view.canGoBack());
            }
        }

    }

    private boolean isGSCHArtistUrl(String url) {
        // A plain substring test, so the fragment may sit anywhere in the URL.
        return url.contains("liveeventapp-geneveservette/artists/viewartist");
    }


    private void pushEventOnTagManager(WebView view, String url) {
        final String PAGE_OPEN_EVENT_NAME = "pageOpen";
        final String PAGE_URL_KEY = "pageUrl";
        final String PAGE_TITLE_KEY = "pageTitle";
        final String REFERRER_KEY = "referrer";

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle parameters = new Bundle();
        // The page URL comes from the WebView, while the url argument becomes the next referrer;
        // the first event after creation sends "N/A".
        parameters.putString(PAGE_URL_KEY, view.getUrl());
        if (previousUrl != null) {
            parameters.putString(REFERRER_KEY, previousUrl);
        } else {
            parameters.putString(REFERRER_KEY, "N/A");
        }
        parameters.putString(PAGE_TITLE_KEY, view.getTitle());

        firebaseAnalytics.logEvent(PAGE_OPEN_EVENT_NAME, parameters);
        // Set after logging, so each event carries the page that finished before it.
        previousUrl = url;
        Log.i(LOG_TAG, "Logged Firebase Analytics event: " + PAGE_OPEN_EVENT_NAME + ", " + parameters);

    }
}
