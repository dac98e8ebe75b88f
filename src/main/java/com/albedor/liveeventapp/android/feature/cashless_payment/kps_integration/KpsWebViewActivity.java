/*
 * Shows the KPS payment page. It reads the URL that KpsHandler put in the intent, sets up a
 * JavaScript-enabled WebView with a progress bar and loads that page.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.CustomWebViewClient;
import com.albedor.liveeventapp.android.base.ToolbarActivity;

public class KpsWebViewActivity extends ToolbarActivity {

    public static final String INTENT_KPS_URL = "kps-url";
    private static final String LOG_TAG = KpsWebViewActivity.class.getSimpleName();

    private WebView webView;
    private String kpsUrl;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.web_view_activity);
    }

    @Override
    public void onCreateExceptionSafe(Bundle instance) {
        super.onCreateExceptionSafe(instance);
        // Must run before loadUrl, since it assigns webView.
        prepareWebView();

        setTitle(getString(R.string.kps_credit_card));
        // Requires the kps-url extra set by KpsHandler, and a launch without extras fails here.
        kpsUrl = getIntent().getExtras().getString(INTENT_KPS_URL);
        Log.d(LOG_TAG, "Loading URL: " + kpsUrl);
        webView.loadUrl(kpsUrl);
    }

    private void prepareWebView() {
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        final View progressBar = findViewById(R.id.progressBar);
        // The layout must supply both the web_view and progressBar ids, and the progress view is
        // handed to the client.
        webView.setWebViewClient(new CustomWebViewClient(progressBar, this, null));
    }
}
