/*
 * Picks between two configured pages with a network check. When the base fragment creates its
 * view, it calls this hook just before loading its own URL. The hook reads three URLs from the
 * vipWifi config block and sends a GET to the ping URL through the global dispatcher. An HTTP 200
 * answer loads the welcome page; any other status, or any thrown error, loads the captive page. If
 * the result arrives after the base URL has started loading, it replaces that page.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.typesafe.config.Config;

import java.util.concurrent.Callable;

/**
 * {@link WebViewFragment} subclass that verifies on create if a network connection is active. If so,
 * will load the welcome screen, otherwise the configured wifi web app will be loaded.
 */
public class WifiWebViewFragment extends WebViewFragment {

    /**
     * Timeout in milliseconds for connecting and for reading the response.
     */
    private static int TIMEOUT = 1000;

    /**
     * Set in the hook before the ping starts, then read by the background task and both callbacks.
     */
    private String captivePageUrl, welcomeUrl, pingUrl;


    @Override
    protected void performActionBeforeCreateViewFinished() {
        // A missing vipWifi block or key makes the typesafe config throw here, so the ping never
        // starts.
        Config config = LeaApp.getInstance().getConfig().getConfig("vipWifi");
        this.captivePageUrl = config.getString("url");
        this.welcomeUrl = config.getString("welcomeUrl");
        this.pingUrl = config.getString("pingUrl");

        checkActiveInternetConnectionAndLoadProperUrl();
    }

    private void checkActiveInternetConnectionAndLoadProperUrl() {
        Dispatch.getGlobalDispatcher().execute(
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        HttpParams httpParameters = new BasicHttpParams();
                        // The same limit applies to connecting and to waiting for data. A stalled
                        // network therefore fails after about one second per phase and ends in
                        // onFailure.
                        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
                        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
                        HttpClient client = new DefaultHttpClient(httpParameters);
                        HttpGet getRequest = new HttpGet(pingUrl);
                        HttpResponse response = client.execute(getRequest);
                        int statusCode = response.getStatusLine().getStatusCode();
                        client.getConnectionManager().shutdown();
                        return statusCode;
                    }
                }).resultTo(new FutureCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                // Only an exact 200 counts as connected; for example, 204 or 404 selects the
                // captive page.
                boolean connectionAvailable = result == HttpStatus.SC_OK;
                String targetUrl = connectionAvailable ? welcomeUrl : captivePageUrl;
                loadUrl(targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                // Exceptions thrown in call(), such as timeouts or an unreachable host, arrive
                // here and also fall back to the captive page.
                loadUrl(captivePageUrl);
            }
        });
    }

    @Override
    public Bundle prepareBundles(MenuItemDataModel menuItemDataModel, Activity activity) {
        return super.prepareBundles(menuItemDataModel, activity);
    }
}
