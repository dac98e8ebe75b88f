/*
 * Hosts a WebView for a URL passed in arguments, with a close button, an optional fullscreen mode
 * and a retry screen for failed connections. onCreateView records touch positions and registers a
 * global-layout listener, and updateLayout uses both to shift the web view when the keyboard
 * covers the touched point. loadURL configures the web view clients and chooses how to load by the
 * URL's prefix. Web addresses are first probed by ConnectionCheckerTask off the main thread, which
 * either loads the page or calls showConnectionError; that screen's retry button runs loadURL
 * again. Links with non-web schemes are handed to other apps through intents.
 */
package com.evmerel.Evmerel;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class FNPWebViewFragment extends Fragment {

    public static final String WebViewArgumentURL = "url";
    /**
     * When true, the layout's padding is removed so the web view fills it; a missing key reads as
     * false.
     */
    public static final String WebViewArgumentFullscreen = "fullscreen";
    public static final String WebViewArgumentEnableScrolling = "scrolling";

    private View rootView = null;
    private String url = null;
    /**
     * Y of the latest touch in web view coordinates, which updateLayout uses to decide how far to
     * shift the view.
     */
    private int lastTouchY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.evmerel_webview, container, false);

        url = getArguments().getString(WebViewArgumentURL);

        FNPAppearanceController appearance = FNPAppearanceController.sharedInstance();

        // Enable web view to track keyboard open/close events.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLayout();
            }
        });

        // Set up web view to track touches for keyboard layout optimization.
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the WebView still handles the
                // touch normally.
                lastTouchY = Math.round(event.getY());
                return false;
            }
        });

        if (getArguments().getBoolean(FNPWebViewFragment.WebViewArgumentFullscreen)) {
            rootView.findViewById(R.id.webViewLayout).setPadding(0, 0, 0, 0);
        }

        rootView.findViewById(R.id.connection_failure).setVisibility(View.INVISIBLE);

        PPTintImage.tintImageButton((ImageButton)rootView.findViewById(R.id.webViewCloseButton), appearance.foregroundColor);

        rootView.findViewById(R.id.webViewCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        loadURL();

        return rootView;
    }

    // Optimizes UI for keyboard on/off.
    boolean updateTriggered = false;
    /**
     * The flag breaks the loop in which changing margins triggers another global layout: each
     * adjustment sets it, and the next callback only clears it. Example: with a root height of
     * 1800, a visible frame 1000 tall and the last touch at 950, 950 + 100 = 1050 exceeds 1000, so
     * redrawHeight = 950 - 1000 + 200 = 150. A touch at 500 gives 600, which is under 1000, so the
     * margins reset to zero.
     */
    private void updateLayout() {
        if (updateTriggered) {
            // Reset update flag and do nothing (since this update was called by us)
            updateTriggered = false;
        } else {
            // Adjust layout to account for keyboards on/off
            WebView webView = (WebView) rootView.findViewById(R.id.webView);
            RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            int screenHeight = rootView.getHeight();
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int usableHeight = r.bottom - r.top; // The availabe screen area after Android-specific elements (navbar, bottombar, keyboard)

            // Check if keyboard is on (available screen size < full device size)
            if ((usableHeight < screenHeight) && (lastTouchY + 100 > usableHeight)) {
                // Keyboard on, shift the web view up so the touched area stays above the keyboard
                int redrawHeight = lastTouchY - usableHeight + 200;
                // A negative top margin paired with an equal bottom margin keeps the view's height
                // and moves it up by redrawHeight.
                parameters.setMargins(0, -redrawHeight, 0, redrawHeight);
            } else {
                // Keyboard off, make a zero-margin
                parameters.setMargins(0, 0, 0, 0);
            }

            webView.setLayoutParams(parameters);

            // Signal the keyboard update flag, since it changes the layout, which would trigger a new update
            updateTriggered = true;
            webView.requestLayout();
        }
    }

    @SuppressWarnings("deprecation")
    private void loadURL() {
        WebView webview = (WebView) rootView.findViewById(R.id.webView);

        // With multiple-window support on, window.open and target=_blank links go through
        // onCreateWindow below instead of loading in place.
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            // Applied only from API 16, where the setting exists; it stops scripts in file URLs
            // from reading content from other origins.
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webview.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL, and that happens only when an
            // external activity was started. URLs starting with http (which covers https) or file
            // return false and load in the view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                if (!url.startsWith("http") && !url.startsWith("file")) {

                    Uri webpage = Uri.parse(url);

                    PackageManager packageManager = getActivity().getPackageManager();

                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(webpage);

                    // A plain ACTION_VIEW is tried first, so a link such as tel: or mailto: opens
                    // a matching app if one is installed.
                    if (intent.resolveActivity(packageManager) != null) {
                        getActivity().startActivity(intent);

                        handled = true;
                    } else {
                        // intent: URIs are parsed into full intents only when no app handles them
                        // as plain data; a parse failure leaves the link to the WebView.
                        if (url.startsWith("intent:")) {

                            try {
                                Intent intent2 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                // A page may only open what a browser could: no named component or selector.
                                intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent2.setComponent(null);
                                intent2.setSelector(null);

                                if (intent2.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getActivity().startActivity(intent2);

                                    handled = true;
                                }
                            } catch (URISyntaxException e) {
                                handled = false;
                            }
                        }
                    }
                }

                return handled;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides above 95 percent, and any lower value shows it again, so a new
                // navigation brings it back.
                if (progress > 95) {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, final Message resultMsg) {
                Context context = view.getContext();
                // The hit test reports the element under the last tap; for a link, its extra is
                // the link URL, which is opened outside the app.
                WebView.HitTestResult result = view.getHitTestResult();

                String content = result.getExtra();

                if (result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                    try {
                        Uri uri = Uri.parse(content);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                    }
                }
                // Returning false tells the WebView that no window was created, so resultMsg is
                // never sent and the current page stays.
                return false;
            }
        });

        // The http prefix also matches https; a URL with none of the three prefixes loads nothing.
        if (url.startsWith("http")) {
            ConnectionCheckerTask connectionChecker = new ConnectionCheckerTask();
            connectionChecker.webView = webview;
            connectionChecker.execute(url);
        } else if (url.startsWith("file")) {
            webview.loadUrl(this.url);
        } else if (url.startsWith("intent")) {
            webview.loadUrl(url.replace("intent://", "http://"));
        }
    }

    // Checks for connection by attempting to connect to the url
    private class ConnectionCheckerTask extends AsyncTask<String, Void, String> {
        /**
         * Must be assigned before execute, because onPostExecute loads the URL into it.
         */
        WebView webView;

        /**
         * A successful connect returns the same URL, and any failure, including a timeout after 5
         * seconds, returns null. Only reachability is tested; the status code is not read.
         */
        protected String doInBackground(String... urls) {
            String url = urls[0];

            try {
                URL URLObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) URLObj.openConnection();

                connection.setConnectTimeout(5000);

                // Attempt to connect to the url.
                connection.connect();
                connection.disconnect();
            } catch (Exception e) {
                // Returns null when the url can't be reached
                url = null;
            }

            return url;
        }

        /**
         * Runs on the main thread, so it can touch the web view and the error views.
         */
        protected void onPostExecute(String url){
            if (url != null) {
                webView.loadUrl(url);
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Hides the web view behind the failure view and arms the retry button. Each retry restores
     * visibility and reruns loadURL, which installs fresh clients and starts a new check.
     */
    public void showConnectionError() {
        rootView.findViewById(R.id.webView).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.connection_failure).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.webView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.connection_failure).setVisibility(View.INVISIBLE);

                loadURL();
            }
        });
    }
}
