/*
 * Shows the TIC login page in a WebView. The page address comes from the configured template URL,
 * resolved by UrlHelper. Before loading, the fragment enables JavaScript, sends a desktop browser
 * user agent and clears session cookies. It hands page events to TicLoginWebViewClient together
 * with the progress bar and the host activity. With no network connection, it shows an error
 * dialog and loads no page.
 */
package com.albedor.liveeventapp.android.feature.login.tic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.ConnectionUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.login.AbstractAccountFragment;
import com.albedor.liveeventapp.android.feature.web_app.UrlHelper;

public class TicLoginFragment extends AbstractAccountFragment {

    private static final String LOG_TAG = TicLoginFragment.class.toString();

    /**
     * Sent in place of the WebView's default user agent, so the login site sees a desktop Firefox
     * browser.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        ConfigurationService configurationService = LeaApp.getInstance().getConfigurationService();
        String ticLoginTemplateUrl = configurationService.getTicLoginUrl();
        UrlHelper urlHelper = new UrlHelper();
        // The configured value is a template; only the resolved URL is passed on to the WebView.
        String ticLoginUrl = urlHelper.resolveWebAppUrl(ticLoginTemplateUrl);
        prepareWebView(view, ticLoginUrl);
        return view;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareWebView(View rootView, String uri) {
        final WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        final View progressBar = rootView.findViewById(R.id.progressBar);
        final Activity activity = getActivity();
        // The client receives the progress bar and the activity, so page events can update the bar
        // and reach the activity.
        webView.setWebViewClient(new TicLoginWebViewClient(progressBar, activity));
        settings.setUserAgentString(DESKTOP_USER_AGENT);

        Log.d(LOG_TAG, String.format("Preparing WebViewFragment with URL [%s]", uri));

        // API 21 and later use removeSessionCookies, with a null callback because nothing waits on
        // the result; older versions fall back to removeSessionCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            CookieManager.getInstance().removeSessionCookie();
        }


        // Offline, the progress bar is hidden and an error dialog is shown; the page is never
        // loaded, so the user must reopen the fragment to retry.
        if (!ConnectionUtils.hasConnection()) {
            progressBar.setVisibility(View.GONE);
            DialogHelper dialogHelper = new DialogHelper();
            final String message = activity.getString(R.string.dialog_noInternetConnection);
            dialogHelper.showErrorDialog(activity, message);
        } else if (uri != null) {
            webView.loadUrl(uri);

        }
    }

}
