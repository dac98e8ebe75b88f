/*
 * Requests a Fanbingo ticket from the ticket server and passes the parsed JSON, or null on
 * failure, to the caller's handler. requestTicket keeps the current token and a retry counter in
 * the shared instance. Each attempt is an AsyncTask that waits the given delay, POSTs form data
 * built from FNPEventController to the sound or soundless endpoint, and returns the response body.
 * onPostExecute retries a failed connection after a random delay of under one second until RETRIES
 * is reached, while a reply with success false or an unparseable reply ends with null at once.
 */
package com.evmerel.Evmerel;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class FNPFanbingoController {

    // SINGLETON

    private static FNPFanbingoController sharedInstance = new FNPFanbingoController();

    static FNPFanbingoController sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FNPFanbingoController();
        }
        return sharedInstance;
    }

    private FNPFanbingoController() {
        super();
    }

    void purge() {
        sharedInstance = null;
    }

    // DATA KEYS

    static final String FNPFanbingoTicketDataKeySuccess        = "success";
    /**
     * Of these keys only the success flag is read here; the handler receives the whole object and
     * reads the rest.
     */
    static final String FNPFanbingoTicketDataKeyData           = "data";
    static final String FNPFanbingoTicketDataKeyIsWinner       = "is_winner";
    static final String FNPFanbingoTicketDataKeyWinnerURL      = "winner_url";

    // PROPERTIES

    private final static int TIMEOUT = 5;

    /**
     * Retry cap per token: one first attempt plus up to five retries gives at most six requests.
     */
    private static final int RETRIES = 5;
    private int retries = 0;
    /**
     * Shared with every task; a task reads it when it builds its request, not when it was queued.
     */
    private String currentFanbingoToken = null;

    // TICKET REQUEST

    interface TicketRequestHandler {
        void handle(JSONObject ticket);
    }

    /**
     * Both token and delay must be non-null, since token.equals and the unboxing of delay in the
     * task would throw otherwise. The delay is in seconds.
     */
    void requestTicket(String token, Float delay, TicketRequestHandler handler) {
        // New Requests reset the retries.
        if (token.equals(this.currentFanbingoToken) == false) {
            // Only a different token resets the counter. A successful ticket does not, so
            // repeating a token continues its earlier count.
            this.currentFanbingoToken = token;
            this.retries = 0;
        }

        // Retries exceeded -> Fanbingo won't be executed.
        if (this.retries == RETRIES) {
            // Trace for token A: the first request fails and retries goes from 0 to 1, and so on,
            // until the fifth retry fails with retries at 5 and the handler gets null. A later
            // call with A stops here without a request, calling the handler on the caller's
            // thread.
            handler.handle(null);
            return;
        }

        TicketRequestTask task = new TicketRequestTask();
        task.requestHandler = handler;
        task.delay = delay;
        task.execute();
    }

    /**
     * The varargs parameter is unused; the delay and handler travel in the fields instead.
     */
    private class TicketRequestTask extends AsyncTask<String, Void, String> {
        TicketRequestHandler requestHandler = null;
        Float delay;

        @Override
        protected String doInBackground(String... params) {
            URL requestURL = null;

            try {
                FNPEventController eventController = FNPEventController.sharedInstance();
                // Once the Activity has paused, this is a new controller without context: no request.
                if (eventController.context == null) return null;

                // Audio and soundless clients use separate ticket endpoints.
                if (eventController.getClientMode() == FNPEventController.EvmerelClientMode.Audio) {
                    requestURL = new URL("https://api.evmerel.com/api/v1/tickets/sound/");
                }
                else {
                    requestURL = new URL("https://api.evmerel.com/api/v1/tickets/soundless/");
                }

                String postData = "";
                // Only device_name and selector are URL-encoded; the other values are appended
                // unchanged.
                postData += "uuid=" + eventController.getDeviceID() + "&";
                postData += "device_name=" + URLEncoder.encode(Build.MODEL + "@" + "Android" + Build.VERSION.RELEASE, "UTF-8") + "&";

                postData += "selector=" + URLEncoder.encode(currentFanbingoToken, "UTF-8") + "&";
                postData += "app_token=" + eventController.getAppIdentifier() + "&";
                postData += "client_time=" + Long.toString(System.currentTimeMillis()) + "&";
                // The delay in seconds becomes whole milliseconds, e.g. 0.25 becomes delay=250,
                // and the same value drives the sleep below.
                postData += "delay=" + Long.toString((long)(delay * 1000)) + "&";
                postData += "language=" + Locale.getDefault().getLanguage() + "&";
                // Without a multisector mapping the literal text null is sent.
                postData += "sector=" + (eventController.activeEventContainsMultisectorMapping() ? eventController.multisectorKey : "null") + "&";
                postData += "birthday=" +  Long.toString(eventController.getUserBirthday());

                try {
                    // The wait happens on the worker thread before connecting; an interrupted
                    // sleep is ignored and the request goes ahead.
                    Thread.sleep((long)(delay * 1000));
                }
                catch (InterruptedException e) { }

                HttpsURLConnection connection = (HttpsURLConnection)requestURL.openConnection();
                // Connect and read each time out after 5000 ms. A timeout raises an IOException,
                // which returns null and so triggers a retry.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                StringBuilder stringBuilder = new StringBuilder();
                int responseCode = connection.getResponseCode();

                // Any status below 400 is read as the body, with lines joined without separators.
                if ((responseCode < 400) == true) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    connection.disconnect();

                    return stringBuilder.toString();
                }
                else {
                    // A status of 400 or above falls through to return null, which counts as a
                    // failed attempt and is retried.
                    Log.e("FNPFanbingoController", "Could not connect to ticket server.");
                    connection.disconnect();
                }
            }
            catch (MalformedURLException e) {
                // MalformedURLException is an IOException subclass, so it must come first.
                Log.e("FNPFanbingoController", "Found invalid URL for ticket request.");
            }
            catch (IOException e) {
                Log.e("FNPFanbingoController", "Could not open connection to request ticket.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // There was an error and the ticket was not received.
            if (result == null) {
                // nextInt(1000)/1000f spreads retries over 0 to 0.999 s, e.g. 437 gives a 0.437 s
                // wait.
                if (retries < RETRIES) {
                    retries++;

                    TicketRequestTask task = new TicketRequestTask();
                    task.requestHandler = requestHandler;
                    task.delay = new Random().nextInt(1000) / 1000f;
                    task.execute();
                }
                else {
                    requestHandler.handle(null);
                }
                return;
            }

            JSONObject data;

            try {
                data = new JSONObject(result);

                // Valid ticket received.
                if (data.getBoolean(FNPFanbingoTicketDataKeySuccess)) {
                    Log.i("FNPFanbingoController", "Received valid ticket.");
                }
                else {
                    Log.i("FNPFanbingoController", "Received invalid ticket.");
                    // A server refusal ends the request without a retry, unlike a connection
                    // failure.
                    requestHandler.handle(null);
                    return;
                }
            }
            catch (JSONException e) {
                Log.e("FNPFanbingoController", "Could not parse ticket.");
                requestHandler.handle(null);
                return;
            }

            // On success the full parsed object is passed on, leaving data and winner fields to
            // the handler.
            requestHandler.handle(data);
        }
    }
}
