/*
 * Polls a list of token URLs every five seconds and turns a Fanbingo token's start and end times
 * into live state changes. startListening starts polling unless a token is already held. Each tick
 * runs NetworkFanbingoTask, which fetches the first URL that answers below 400 and estimates the
 * device clock offset from the Date header. On the main thread, the task keeps the token if it has
 * not ended, stops polling and calls updateState. updateState reschedules itself for the token's
 * start and end and sets Fanbingo while the window is open. After the end it drops the token,
 * resumes polling and sets Listening. Token times are compared with server-adjusted seconds.
 */
package com.evmerel.Evmerel;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FNPNetworkLiveController extends FNPLiveController {
    // how often do we check for new intervals
    // the millisecond interval of our server timer
    private static final long SERVER_INTERVAL = 5000;
    /**
     * Applies to connecting only, in milliseconds; reading the response has no timeout set here.
     */
    private static final int SERVER_TIMEOUT = 5000;

    /**
     * Token values are read as epoch seconds, because they are compared with (currentTimeMillis -
     * deviceClockOffset) / 1000.
     */
    private static final String FNPFanbingoTokenKeyStart = "start";
    private static final String FNPFanbingoTokenKeyStop = "end";
    private static final String FNPFanbingoTokenKeyPicking = "picking";

    // singleton implementation
    private static FNPNetworkLiveController sharedInstance = null;

    // the index of the token URL that delivered the active Fanbingo
    private int networkDataIndex = -1;

    private FNPNetworkLiveController() {
        // singleton pattern
    }

    /**
     * Device clock minus estimated server clock, in milliseconds; it is 0 until a response with a
     * Date header arrives.
     */
    private long deviceClockOffset;

    /**
     * A non-null value means an unexpired token was received and polling was stopped.
     */
    private JSONObject activeFanbingo = null;
    private Handler serverUpdateHandler;
    /**
     * Holds only the scheduled updateState callbacks, so stopListening can cancel all of them at
     * once without touching polling.
     */
    private final Handler stateUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked by serverUpdateRunnable before it reposts itself, and by updateState before it
     * restarts polling.
     */
    private boolean timerEnabled = false;

    static FNPNetworkLiveController sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FNPNetworkLiveController();
        }
        return sharedInstance;
    }

    @Override
    public void purge() {
        sharedInstance = null;
    }

    @Override
    public void startListening() {
        // poll the server for a Fanbingo token unless one is already active
        if (activeFanbingo == null) {
            enableServerTimer();
        } else {
            // With a token already held, no request is needed; the state is recomputed and the
            // pending checks are rescheduled.
            updateState();
        }
    }

    @Override
    public void stopListening() {
        // this will stop polling the server and the pending state update
        disableServerTimer();
        // A null token matches every pending callback and message on this handler.
        stateUpdateHandler.removeCallbacksAndMessages(null);
        setState(EvmerelState.Undefined);
    }

    @Override
    int getFanbingoDataIndex() {
        return networkDataIndex;
    }

    @Override
    int getLightshowDataIndex() {
        return networkDataIndex;
    }
    // time code related methods

    @Override
    public float getTimecode() {
        return 0f;
    }

    @Override
    void stopTimecode() {

    }

    @Override
    int getLiveType() {
        return 0;
    }

    @Override
    int getLiveIndex1() {
        return -1;
    }

    @Override
    int getLiveIndex2() {
        return -1;
    }

    @Override
    int getFanbingoPhase() {
        // Example with start 1000, picking 1060 and stop 1120: now 990 gives 0, 1030 gives 1, 1100
        // gives 4, and 1200 falls through to 0. A token missing any of the three keys also gives
        // 0.
        if (activeFanbingo != null) {
            try {
                long start = activeFanbingo.getLong(FNPFanbingoTokenKeyStart);
                long stop = activeFanbingo.getLong(FNPFanbingoTokenKeyStop);
                long picking = activeFanbingo.getLong(FNPFanbingoTokenKeyPicking);

                long now = (System.currentTimeMillis() - deviceClockOffset) / 1000;
                if (now < start) {
                    return 0;
                }
                if (now < picking) {
                    return 1;
                }
                if (now < stop) {
                    return 4;
                }

            } catch (JSONException je) {

            }
        }
        return 0;
    }

    /**
     * Each tick starts a new task whether or not the previous one has finished. AsyncTask.execute
     * is documented to be called on the UI thread, so the polling handler should run on the main
     * looper.
     */
    private Runnable serverUpdateRunnable = new Runnable() {
            @Override
            public  void run(){
                NetworkFanbingoTask fanbingoTask = new NetworkFanbingoTask();
                fanbingoTask.execute();

                // Once disableServerTimer has run, a tick already in progress still starts its
                // task but does not repost itself.
                if ((serverUpdateHandler != null) && timerEnabled) {
                    serverUpdateHandler.postDelayed(this, SERVER_INTERVAL);
                }
            }
        };

    /**
     * Hold the token's start and end in epoch seconds; both are 0 while no token is held.
     */
    long startDate;
    long stopDate;

    /**
     * The change event is posted to the main thread. PropertyChangeSupport sends nothing when the
     * old and new values are equal, so repeated calls with the same start stay silent.
     */
    void setStartDate(long start) {
        final long oldDate = startDate;
        final long newDate = start;
        startDate = start;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable updateHandler = new Runnable() {
            @Override
            public void run() {
                changes.firePropertyChange("startDate", oldDate, newDate);
            }
        };
        mainHandler.post(updateHandler);
    }

    /**
     * The stop date is stored without firing any change event.
     */
    void setStopDate(long stop) {
        stopDate = stop;
    }

    void updateState() {
        if (activeFanbingo == null) {
            setStartDate(0);
            setStopDate(0);
            return;
        }

        try {
            long start = activeFanbingo.getLong(FNPFanbingoTokenKeyStart);
            long stop = activeFanbingo.getLong(FNPFanbingoTokenKeyStop);
            long now = (System.currentTimeMillis() - deviceClockOffset) / 1000;

            setStartDate(start);
            setStopDate(stop);

            // Before the start, the state is left unchanged and only a recheck is scheduled. For
            // example, start 1000 and now 990 reruns this method in 10 s.
            if (now < start) {
                updateState(start - now);
                return;
            }
            // Inside the window, the next check is scheduled for the end. Setting Fanbingo again
            // on each call only logs; no event fires when the state is unchanged.
            if (now < stop) {
                updateState(stop - now);
                setState(EvmerelState.Fanbingo);
                return;
            }
            // the Fanbingo is over: drop it
            // and start polling the server again
            activeFanbingo = null;
            // Both fields are reset together, so the data index getters return -1 again once no
            // token is held.
            networkDataIndex = -1;
            // onPostExecute stopped polling when it accepted the token, so polling is restarted
            // here.
            if (!timerEnabled) {
                enableServerTimer();
            }
            setState(EvmerelState.Listening);
        } catch (JSONException je) {
        }
    }

    /**
     * Delay is in seconds; the update runs on the main thread until stopListening cancels it.
     */
    private void updateState(long timeInterval) {
        Runnable updateState = new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        };
        // The interval is in whole seconds. Because now is truncated, the callback lands at or
        // after the target: at a real time of 990.7 s with start 1000, the delay is 10 s and the
        // rerun sees now 1000.
        stateUpdateHandler.postDelayed(updateState, timeInterval * 1000);
    }

    private void enableServerTimer() {
        // new Handler() binds to the calling thread's looper, so the caller's thread must have
        // one.
        serverUpdateHandler = new Handler();
        serverUpdateHandler.post(serverUpdateRunnable);
        // The posted tick runs later on the looper, so the flag is already true when that first
        // run checks it.
        timerEnabled = true;
    }

    private void disableServerTimer() {
        if (serverUpdateHandler != null) {

            // Only the pending tick is removed; a task already in flight can still finish and
            // deliver a token.
            serverUpdateHandler.removeCallbacks(serverUpdateRunnable);
            serverUpdateHandler = null;
        }
        timerEnabled = false;
    }

    private class NetworkFanbingoTask extends AsyncTask<String, Void, String> {

        /**
         * Index of the URL that delivered the body; the task copies it into networkDataIndex when
         * the token is accepted.
         */
        int currentIndex = -1;
        final long maximumClockSkew = 60000; // 1 min
        long requestTimestamp = 0;
        long responseTimestamp = 0;

        @Override
        protected String doInBackground(String... params) {

            // A null list means no request is made and the tick does nothing.
            String[] urlList = FNPEventController.sharedInstance().getActiveEventNetworkFanbingoTokenURLs();
            if (urlList == null) {
                return null;
            }

            // URLs are tried in order. A status of 400 or more, or an IOException, moves on to the
            // next URL, while a malformed URL ends the whole round.
            for (int i = 0; i < urlList.length; i++) {
                try {
                    requestTimestamp = System.currentTimeMillis();
                    URL url = new URL(urlList[i]);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(SERVER_TIMEOUT);
                    connection.setUseCaches(false);

                    StringBuilder sb = new StringBuilder();

                    // getResponseCode is what actually sends the request.
                    if (connection.getResponseCode() < 400) {

                        responseTimestamp = System.currentTimeMillis();


                        // caching is disabled, so the server
                        // Date header can be used as time reference

                        long serverTimestamp = connection.getHeaderFieldDate("Date", 0);
                        // calculate the latency
                        long latency = (responseTimestamp - requestTimestamp) / 2;
                        // offset; without a Date header the device clock is taken as server time
                        long offset = (serverTimestamp > 0) ? responseTimestamp - serverTimestamp - latency : 0;

                        // we check if the clockSkew is larger than our maximum Skew
                        if ((serverTimestamp > 0) && (offset > maximumClockSkew)) {
                            // Only a device clock ahead of the server by more than a minute aborts
                            // the round. For example, a request at 999800 and a response at
                            // 1000000 give a latency of 100, and a Date of 930000 then gives an
                            // offset of 69900, which aborts.
                            Log.e("FNPLiveController", "Device Clock is out of sync.");
                            return null;
                        }

                        // The offset is stored before the body is read, so a failure while reading
                        // still leaves the new offset in place.
                        deviceClockOffset = offset;

                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        connection.disconnect();
                        // Recorded only when a body was read, so the index matches the URL that
                        // delivered it.
                        currentIndex = i;
                        return sb.toString();

                    }
                } catch (MalformedURLException me) {
                    // the token URL is invalid
                    Log.e("FNPLiveController", "Found invalid URL for Token file.");
                    return null;
                } catch (IOException ioe) {
                    // this is the standard case when no file is there
                    Log.e("FNPLiveController", "No token file for " + urlList[i]);
                }
            }
            // Reached when every URL failed or the list was empty.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // no token file was loaded
            if (result == null) {
                // A failed round changes nothing, and polling continues if it is still enabled.
                return;
            }

            try {
                // onPostExecute runs on the main thread, so the fields below are changed on the
                // same thread as updateState.
                JSONObject jsonToken = new JSONObject(result);

                long stop = jsonToken.getLong(FNPFanbingoTokenKeyStop);
                long now = (System.currentTimeMillis() - deviceClockOffset) / 1000;

                // Only the end time is checked, so a token that has not started yet is kept;
                // updateState then waits for its start.
                if (now < stop) {
                    activeFanbingo = jsonToken;
                    networkDataIndex = currentIndex;

                    Log.e("FNPEventController", "Valid Token file found.");

                    // Polling is stopped before updateState runs; with now before the end,
                    // updateState does not restart it.
                    disableServerTimer();
                    updateState();
                } else {
                    Log.e("FNPEventController", "Expired Token file found.");
                }
            } catch (JSONException je) {
                // Polling keeps running after a parse error, so the next tick tries again.
                Log.e("FNPEventController", "Error parsing Fanbingo token file" + je.getMessage());
            }
        }
    }
}
