/*
 * Sends usage events as Google Analytics measurement-protocol hits unless the user has opted out
 * or no analytics ID is active. trackEvent checks the opt-out preference and the active event's
 * analytics ID, then hands the event, label and handler to a background AsyncTask. The task builds
 * a form-encoded hit from values held by the shared FNPEventController (event group, device and
 * analytics IDs) and POSTs it to the collect endpoint. The optional handler runs on the worker
 * thread, and only after the request finishes without an IOException.
 */
package com.evmerel.Evmerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

class FNPAnalyticsController {

    // EVENTS

    // Evmerel Tracking Events
    enum EvmerelAnalyticsEvent {
        SessionStarted,
        SessionEnded,

        LightshowStarted,
        FanbingoStarted,
        LiveModeStarted,

        ImageLinkOpened,
    }

    /**
     * Called from the AsyncTask's background thread rather than the UI thread, so an
     * implementation must not touch views directly.
     */
    interface AnalyticsTrackHandler {
        void handle();
    }

    /**
     * Used for the preferences lookup and for the package name sent as aid, so it must be non-null
     * before trackEvent is called.
     */
    private Context context = null;

    // Init with Context
    FNPAnalyticsController(Context context) {
        super();
        this.context = context;
    }

    // Track Event
    void trackEvent(EvmerelAnalyticsEvent event, String label, AnalyticsTrackHandler handler) {
        // Check whether tracking is disabled by the user. If so, skip tracking.
        SharedPreferences preferences = this.context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);
        boolean disabledByUser = preferences.getBoolean("disableTracking", false);

        // The opt-out flag lives in the "com.evmerel.Evmerel" preferences under
        // "disableTracking" and defaults to false, so tracking is on until a user turns it off.
        if (disabledByUser == true) {
            Log.i("FNPAnalyticsController", "Tracking Disabled by User.");
            return;
        }

        // Check whether a valid analytics ID was found.
        FNPEventController eventController = FNPEventController.sharedInstance();
        String analyticsID = eventController.getActiveEventAnalyticsID();

        // This check keeps a task from starting without an ID; the task reads the ID again on its
        // worker thread and sends the value active at that moment.
        if (analyticsID == null) {
            Log.e("FNPAnalyticsController", "Analytics ID is missing. Tracking Disabled.");
            return;
        }

        this.trackEventWithGoogleAnalytics(event, label, handler);
    }

    // Google Analytics Tracking
    private void trackEventWithGoogleAnalytics(EvmerelAnalyticsEvent event, String label, AnalyticsTrackHandler handler) {
        GoogleAnalyticsTask task = new GoogleAnalyticsTask();
        task.event = event;
        task.label = label;
        task.handler = handler;
        // The endpoint arrives in doInBackground as params[0]. An AsyncTask instance can execute
        // only once, so every event gets a fresh task.
        task.execute("https://ssl.google-analytics.com/collect");
    }

    /**
     * Builds the form-encoded body and POSTs it on a background thread. The caller's label is
     * URL-encoded, so a label containing '&' or '=' stays one field.
     */
    private class GoogleAnalyticsTask extends AsyncTask<String, Void, String> {

        /**
         * Set by trackEventWithGoogleAnalytics before execute and read only in doInBackground.
         */
        EvmerelAnalyticsEvent event;
        String label;
        AnalyticsTrackHandler handler;
        @Override
        protected String doInBackground(String... params) {
            String dataString = "";

            FNPEventController eventController = FNPEventController.sharedInstance();
            String analyticsID = eventController.getActiveEventAnalyticsID();

            if (analyticsID == null) {
                Log.e("FNPAnalyticsController", "Analytics ID is missing.");
                return null;
            }

            // Protocol Version
            dataString = dataString + "v=" + "1";

            // Document Source
            dataString = dataString + "&ds=" + "app";

            // App ID
            dataString = dataString + "&aid=" + context.getPackageName();

            // App Version
            dataString = dataString + "&av=";

            // User Language
            dataString = dataString + "&ul=" + Locale.getDefault().getLanguage();
            
            // App Name
            dataString = dataString + "&an=" + eventController.getEventGroupID();

            // Analytics Token
            dataString = dataString + "&tid=" + analyticsID;

            // Client ID
            dataString = dataString + "&cid=" + eventController.getDeviceID();

            // Session Control
            if (event == EvmerelAnalyticsEvent.SessionStarted) {
                // Only the two session events carry an sc field; every other event omits it.
                dataString = dataString + "&sc=" + "start";
            }
            else if (event == EvmerelAnalyticsEvent.SessionEnded) {
                dataString = dataString + "&sc=" + "end";
            }

            // Hit Type
            dataString = dataString + "&t=" + "event";

            // Each constant maps to a fixed category and action, and all of them except
            // ImageLinkOpened send the event group ID as the label.
            switch (event) {
                case SessionStarted:
                    dataString = dataString + "&ec=Evmerel";
                    dataString = dataString + "&ea=open";
                    dataString = dataString + "&el=" + eventController.getEventGroupID();
                    break;
                case SessionEnded:
                    dataString = dataString + "&ec=Evmerel";
                    dataString = dataString + "&ea=close";
                    dataString = dataString + "&el=" + eventController.getEventGroupID();
                    break;
                case LightshowStarted:
                    dataString = dataString + "&ec=Lightshow";
                    dataString = dataString + "&ea=start";
                    dataString = dataString + "&el=" + eventController.getEventGroupID();
                    break;
                case FanbingoStarted:
                    dataString = dataString + "&ec=Fanbingo";
                    dataString = dataString + "&ea=start";
                    dataString = dataString + "&el=" + eventController.getEventGroupID();
                    break;
                case LiveModeStarted:
                    dataString = dataString + "&ec=Live";
                    dataString = dataString + "&ea=start";
                    dataString = dataString + "&el=" + eventController.getEventGroupID();
                    break;
                case ImageLinkOpened:
                    dataString = dataString + "&ec=Link";
                    dataString = dataString + "&ea=click";
                    // Only this case puts the caller's label into the body, and Uri.encode escapes
                    // it, so a label a&b is sent as a%26b.
                    dataString = dataString + "&el=" + Uri.encode(label);
                    break;
                // None of the six current constants reaches this branch, because each one has its
                // own case.
                default:
                    return null;
            }

            // Cache Buster
            dataString = dataString + "&z=" + Long.toString((long)(Math.random() * Long.MAX_VALUE));

            try {
                URL url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Output must be enabled before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(dataString);
                out.flush();
                out.close();

                // The response code is read only to force the exchange to complete; its value is
                // discarded, so any HTTP status counts as sent.
                connection.getResponseCode();
                connection.disconnect();
            }
            catch(MalformedURLException e) {
                // MalformedURLException is a subclass of IOException, so it has to be caught
                // before the broader handler below.
                Log.e("FNPAnalyticsController", "Found invalid URL for Google Analytics.");
                return null;
            }
            catch(IOException e) {
                Log.e("FNPAnalyticsController", "Could not open connection to Google Analytics.");
                return null;
            }

            // Reached only when the POST raised no exception, so the handler signals that a
            // request went out, not that it succeeded.
            if (handler != null) {
                handler.handle();
            }

            return null;
        }
    }
}
