package com.albedor.liveeventapp.android.feature.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that loads a fallback URL, once, instead of a page that fails to load.
 */
public class CustomWebView extends WebView {

    private String fallBackUrl;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param fallBackUrl the URL to load when a page fails, or null for none
     */
    public void setFallBackUrl(String fallBackUrl) {
        this.fallBackUrl = fallBackUrl;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The given client still gets every call; failed loads are checked here on the way.
        super.setWebViewClient(new FallBackWebViewClient(client));
    }

    private void loadFallBackUrl() {
        if (fallBackUrl != null) {
            String url = fallBackUrl;
            // Cleared before loading, so a fallback page that fails too does not load itself again
            // and again; call setFallBackUrl again to re-arm it.
            fallBackUrl = null;
            loadUrl(url);
        }
    }

    /**
     * Only the overridden callbacks reach the wrapped client; every other callback gets
     * WebViewClient's own default.
     */
    private class FallBackWebViewClient extends WebViewClient {

        private final WebViewClient client;

        /**
         * The client must not be null: every forwarded callback calls it without a check.
         */
        FallBackWebViewClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            client.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only called for the main page.
            client.onReceivedError(view, errorCode, description, failingUrl);
            // The wrapped client sees the error before the fallback page starts loading.
            loadFallBackUrl();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            client.onReceivedHttpError(view, request, errorResponse);
            // HTTP errors of images, scripts and other subresources are ignored; only a failing
            // main frame switches to the fallback.
            if (request.isForMainFrame()) {
                loadFallBackUrl();
            }
        }
    }
}
