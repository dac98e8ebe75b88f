package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.CustomWebChromeClient;
import com.albedor.liveeventapp.android.base.CustomWebViewClient;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerFragment;
import com.albedor.liveeventapp.android.feature.home.CustomWebView;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.typesafe.config.ConfigException;

/**
 * A {@link Fragment} subclass that contains an {@link WebView web view} used to display web content.
 * This fragment uses the {@link CustomWebViewClient}.
 */
public class WebViewFragment extends NavigationDrawerFragment {

    private static final String LOG_TAG = WebViewFragment.class.toString();

    public static final String URL_ARGUMENT_KEY = "URL_ARGUMENT_KEY";

    public static final String URL_FALLBACK_KEY = "URL_FALLBACK_KEY";

    public static final String URL_OF_LAST_SCREEN_KEY = "URL_OF_LAST_SCREEN_KEY";

    public static final String SHOULD_APPEND_SHOW_BACK_BUTTON_KEY = "SHOULD_APPEND_SHOW_BACK_BUTTON_KEY";

    private String url;

    private String fallbackUrl;

    private CustomWebView webView;

    private CustomWebChromeClient customWebChromeClient;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenuExceptionSafe(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenuExceptionSafe(menu,inflater);
        Activity activity = getActivity();
        String menuName;
        try {
            // Throws ClassCastException if the hosting activity is not a NavigationDrawerActivity;
            // only ConfigException is caught.
            NavigationDrawerActivity navigationActivity = (NavigationDrawerActivity) activity;
            menuName = LeaApp.getInstance().getConfig().getConfig(navigationActivity.getSelectedItemName()).getString("menu");
        } catch (ConfigException e) {
            // No "menu" entry for the selected item means no options menu is added.
            return;
        }
        if("search_menu".equals(menuName)){
            inflater.inflate(R.menu.search_menu, menu);
            final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            ComponentName componentName = new ComponentName(activity, HomeActivity.class);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(componentName);
            searchView.setSearchableInfo(searchableInfo);
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(getResources().getColor(R.color.searchTextColor));
            searchEditText.setHintTextColor(getResources().getColor(R.color.toolbarHintTextColor));
        }
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);

        // Load URL and FALLBACK URL
        this.url = getArguments().getString(URL_ARGUMENT_KEY);
        // The fallback is optional; when it is absent fallbackUrl stays null and the main URL is
        // used alone.
        if (getArguments().containsKey(URL_FALLBACK_KEY)) {
            this.fallbackUrl = getArguments().getString(URL_FALLBACK_KEY);
        }

        // Load web view
        prepareWebView(rootView);
        // Runs after the web view exists but before the initial load, so subclasses can load
        // another URL first or change state.
        performActionBeforeCreateViewFinished();
        loadUrl(url);

        return rootView;
    }

    protected void performActionBeforeCreateViewFinished() {
        // optional method for subclasses
    }

    protected void prepareWebView(View rootView) {

        webView = (CustomWebView) rootView.findViewById(R.id.web_view);

        // Setup web view settings
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);


        View progressBar = rootView.findViewById(R.id.progressBar);
        Activity activity = getActivity();

        // A fallback equal to the main URL is not set, so the view does not fall back to the page
        // that just failed.
        boolean shouldSetFallbackUrl = fallbackUrl != null && !url.equals(this.fallbackUrl);
        webView.setFallBackUrl(shouldSetFallbackUrl ? fallbackUrl : null);
        String startingUrl;
        // When a fallback is given, the client's starting URL is the fallback, not the main URL.
        if (fallbackUrl != null) {
            startingUrl = fallbackUrl;
        } else {
            startingUrl = url;
        }
        webView.setWebViewClient(new CustomWebViewClient(progressBar, activity, startingUrl));

        // The chrome client, used for file and camera uploads, is attached only when online; it is
        // kept across view recreations.
        if (LoginUtils.hasInternetConnection(getActivity(), false)) {
            if (customWebChromeClient == null) {
                customWebChromeClient = new CustomWebChromeClient(getActivity());
            }
            webView.setWebChromeClient(customWebChromeClient);
            Log.d(LOG_TAG, String.format("Preparing WebViewFragment with URL [%s]", url));
        }
    }

    @Override
    public void onResumeExceptionSafe() {
        String url = LeaApp.getInstance().getSharedPreferencesStorage().readString(MessageBoardPermissionChecker.SHARED_PREFS_REPORT_URL, null);

        // The pending report URL is cleared before loading so it loads only once.
        if (url != null) {
            LeaApp.getInstance().getSharedPreferencesStorage().storeString(MessageBoardPermissionChecker.SHARED_PREFS_REPORT_URL, null);
            loadUrl(url);
        }

        boolean shouldReload = LeaApp.getInstance().getSharedPreferencesStorage().readBoolean(MessageBoardPermissionChecker.SHARED_PREFS_RELOAD_URL, false);
        if (shouldReload) {
            LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(MessageBoardPermissionChecker.SHARED_PREFS_RELOAD_URL, false);

            // Everything from "userId=" on is replaced by the current user ID, so any parameters
            // after userId are dropped. Throws if the URL has no "userId=".
            String modifiedUrl = this.url.substring(0, this.url.indexOf("userId="));
            modifiedUrl += "userId=" + LeaApp.getInstance().getAccountManager().getUserId();
            loadUrl(modifiedUrl);
        }

        // The superclass hook runs after any reload has been started.
        super.onResumeExceptionSafe();
    }

    public void loadUrl(String url) {
        Log.i(LOG_TAG, "Loading URL " + url);
        webView.loadUrl(url);
    }

    /**
     * Checks whether back navigation could be performed in current {@link WebView}. If it's possible
     * to navigate back, i.e. the history contains at least one previous page, new page is loaded
     *
     * @return <code>true</code> if current web view could navigate back, otherwise <code>false</code>.
     */
    public boolean consumeBackPressed() {
        boolean handled = false;
        if (webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }

        return handled;
    }

    @Override
    public Bundle prepareBundles(MenuItemDataModel menuItemDataModel, Activity activity) {
        String url = null;

        // Check if there is a url in the activity intent, to load on initialization
        if (activity != null && activity.getIntent() != null && activity.getIntent().hasExtra(URL_OF_LAST_SCREEN_KEY)) {
            url = activity.getIntent().getStringExtra(URL_OF_LAST_SCREEN_KEY);
            // remove intent to avoid if user initiate stopping of fragment that last screen will be reloaded
            activity.getIntent().removeExtra(URL_OF_LAST_SCREEN_KEY);
        }

        // Without a passed URL the menu item's URL gets tenant, user, language and platform
        // parameters. This branch dereferences activity, so a null activity here throws.
        if (TextUtils.isEmpty(url)) {
            String unresolvedUrl = menuItemDataModel.getUrl();
            url = new UrlHelper().appendWebAppUrlParams(unresolvedUrl);

            // Check if the web app url should contain a flag to show back button
            if (activity.getIntent().getBooleanExtra(SHOULD_APPEND_SHOW_BACK_BUTTON_KEY, false)) {
                // Relies on the URL already having a query, which appendWebAppUrlParams always
                // gives it.
                url += "&showbackbutton=true";

                // remove intent to avoid if user initiate stopping of fragment that last screen will be reloaded
                activity.getIntent().removeExtra(SHOULD_APPEND_SHOW_BACK_BUTTON_KEY);
            }
        } 

        Bundle bundle = super.prepareBundles(menuItemDataModel, activity);
        bundle.putString(URL_ARGUMENT_KEY, url);

        return bundle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The camera capture; the image comes from the temp URI the chrome client created, not
            // from the intent.
            case CustomWebChromeClient.IMAGE_CAPTURE_REQUEST_CODE: {
                //A photo has been taken with the camera
                if (customWebChromeClient.getCameraTempUri() != null && resultCode == Activity.RESULT_OK) {
                    notifyChromeClient(customWebChromeClient.getCameraTempUri());
                } else {
                    customWebChromeClient.answerWithNoFile();
                }
                break;
            }
            // A file pick; a cancelled pick answers the web page with no file.
            case CustomWebChromeClient.IMAGE_GALLERY_REQUEST_CODE: {
                //A file has been selected
                if (data != null && !TextUtils.isEmpty(data.getDataString())) {
                    notifyChromeClient(Uri.parse(data.getDataString()));
                } else {
                    customWebChromeClient.answerWithNoFile();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void notifyChromeClient(final Uri uri) {
        Uri[] results = new Uri[]{uri};
        //Notify web site
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            customWebChromeClient.getUploadMessage().onReceiveValue(uri);
        } else {
            customWebChromeClient.getFilePathCallback().onReceiveValue(results);
            customWebChromeClient.setFilePathCallback(null);
        }
    }
}
