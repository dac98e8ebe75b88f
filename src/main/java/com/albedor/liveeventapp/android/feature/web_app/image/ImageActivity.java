/*
 * Displays a single image in a zoomable WebView. The launching intent's extras supply a title and
 * an image path; onCreateExceptionSafe sets the title, then builds the full URL by appending the
 * path to the configured base URL and loads it.
 */
package com.albedor.liveeventapp.android.feature.web_app.image;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;

public class ImageActivity extends ToolbarActivity {

    public static final String IMAGE_URL_EXTRA_KEY = "IMAGE_URL_EXTRA_KEY";
    public static final String TITLE_EXTRA_KEY = "TITLE_EXTRA_KEY";
    private static final String LOG_TAG = ImageActivity.class.toString();
    private ConfigurationService configurationService;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.image_activity);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Must be fetched before setupWebView, which reads the base URL from it.
        configurationService = LeaApp.getInstance().getConfigurationService();

        setupTitle(extras);

        setupWebView(extras);
    }

    private void setupTitle(Bundle extras) {
        String title = extras.getString(TITLE_EXTRA_KEY);
        setTitle(title);
    }

    private void setupWebView(Bundle extras) {
        String imageUrl = extras.getString(IMAGE_URL_EXTRA_KEY);
        WebView webView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        // Built-in controls enable pinch zoom; hiding the display controls removes the on-screen
        // buttons while keeping the gestures.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        String baseUrl = configurationService.getBaseUrl();
        // The path is joined with a single slash, so base "B" and path "img/a.png" give
        // "B/img/a.png"; a path that starts with a slash would give "B//img/a.png".
        String url = String.format("%s/%s", baseUrl, imageUrl);
        Log.d(LOG_TAG, String.format("Preparing WebViewFragment with URL [%s]", url));
        webView.loadUrl(url);
    }

}
