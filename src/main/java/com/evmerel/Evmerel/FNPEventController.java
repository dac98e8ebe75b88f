/*
 * Keeps a file cache of event descriptions and their binary segment data for one event group,
 * chooses the event that is running or comes next, and loads the matching segment into the native
 * moment engine whenever the live controller reports a new state. A cache update downloads the
 * group's event list on a background task. It writes every new or newer event as a JSON file and
 * queues one download per data item, tracking them in a static counter so the handler hears of
 * completion when the count reaches zero. The singleton listens to whichever live controller the
 * client mode selects. On a state change it loads lightshow or fanbingo data for the reported
 * index, restores or requests a fanbingo ticket, and republishes the state to its own listeners on
 * the main thread. The context field and the event group ID must be set before cache work, because
 * every cache file lives in the context's files directory and its name starts with the group ID.
 */
package com.evmerel.Evmerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evmerel.Evmerel.FNPAnalyticsController.EvmerelAnalyticsEvent;
import com.evmerel.Evmerel.FNPLiveController.EvmerelState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a PropertyChangeListener so that setClientMode can attach it to a live controller; it
 * republishes accepted states through its own PropertyChangeSupport.
 */
public class FNPEventController implements PropertyChangeListener {

    /**
     * Created lazily by sharedInstance and set back to null by purge, so the next sharedInstance
     * call builds a fresh instance with default fields and no context.
     */
    private static FNPEventController sharedInstance = null;

    /**
     * Assigned from outside and read by every cache and preference method; those methods log and
     * do nothing when it is null, except the ones that call it directly and would throw.
     */
    public Context context = null;
    private FNPLiveController liveController;
    private String appIdentifier;

    /**
     * Chooses which JSON list is read ("sound" for Audio, "soundless" for Network) and which
     * letter ends the cache file segment code (A, N, M or X).
     */
    private EvmerelClientMode clientMode = EvmerelClientMode.Undefined;
    /**
     * States outside this set are ignored in propertyChange and in updateMoment, and they also
     * decide which segments loadNextEvent and the accessors look at; by default every state is
     * allowed.
     */
    private EnumSet<EvmerelState> supportedStates = EnumSet.allOf(EvmerelState.class);


    /**
     * Prefix of every cache file name; null disables listing, loading and clearing of cached
     * files.
     */
    private String eventGroupID = null;
    /**
     * Parsed event currently in use; null makes the accessors call loadNextEvent, and it is reset
     * whenever the group changes or the group cache is cleared.
     */
    private JSONObject activeEvent = null;
    /**
     * Index of the segment data currently loaded into the native handler, or -1 for none;
     * propertyChange compares new indices against these so that the same data is not loaded twice.
     */
    private Integer activeLightshowDataIndex = -1;
    private Integer activeFanbingoDataIndex = -1;
    /**
     * Read from the fanbingo entry's "picking_duration" and passed to the native fanbingo update
     * on every updateMoment call.
     */
    private Float activeFanbingoPickingDuration = 0.0f;
    int multisectorValue = -1;
    String multisectorKey = "";
    /**
     * Sector chosen through setLightshowSector; when the event has a multisector mapping and this
     * is not -1, it replaces the live controller's lightshow index.
     */
    private int lightshowSector = -1;
    /**
     * Set while a ticket request is in flight so that repeated Fanbingo state changes don't send
     * more requests; the request's handler clears it.
     */
    private boolean ticketRequestPending;

    private FNPFanbingoController fanbingoController = null;
    /**
     * Ticket received or restored for the running fanbingo; its "data" object supplies "is_winner"
     * and "winner_url".
     */
    private JSONObject activeFanbingoTicket = null;
    /**
     * Passed to the native fanbingo update and used by getMomentLink to choose the ticket's winner
     * link.
     */
    private boolean activeFanbingoWinner = false;
    /**
     * Controls both writing tickets to cache files and reading them back; when false,
     * loadTicketFromCache returns null and propertyChange drops the ticket on any change made
     * outside the Fanbingo state.
     */
    boolean enableTicketCache = false;


    /**
     * Holds the listeners of this controller; setState fires through it on the main thread.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * Last state published by setState; propertyChange reads it before choosing the next one.
     */
    protected EvmerelState state = EvmerelState.Undefined;


//  ===================================================================================================
//  Constants
//  ===================================================================================================

    private final static String FNPEventDataKeyDelay = "ticket_delay";
    /**
     * JSON keys of the event format. The "event" object holds the selector plus start and end
     * times, which are compared with currentTimeMillis()/1000 and therefore count whole seconds
     * since the epoch.
     */
    private final static String FNPEventDataKeyEvent = "event";
    private final static String FNPEventDataKeyID = "selector";
    private final static String FNPEventDataKeyToken = "selector";
    private final static String FNPEventDataKeyTitle = "title";
    private final static String FNPEventDataKeyCoordinates = "coordinates";
    private final static String FNPEventDataKeyFanbingoTokenURL = "url_soundless_file";
    private final static String FNPLocalEventSelector = "local";
    private final static String FNPEventDataKeyAgeVerification = "minimum_age";
    private final static String FNPEventDataKeyAgeVerificationURL = "minimum_age_url";
    private final static String FNPEventDataKeyAlternateBand = "alternate_band";
    private final static String FNPEventDataKeyAnalyticsID = "analytics_id";
    private final static String FNPEventDataKeySupportURL = "support_url";
    private final static String FNPEventDataKeyMapping = "mapping";
    private final static String FNPEventDataKeyVersion = "version";
    private final static String FNPEventDataKeyCountdown = "countdown";
    private final static String FNPEventDataKeyLightshow = "lightshow";
    private final static String FNPEventDataKeyMultisector = "multisector";
    private final static String FNPEventDataKeyFanbingo = "fanbingo";
    private final static String FNPEventDataKeyImages = "images";
    private final static String FNPEventDataKeyStartDate = "start";
    private final static String FNPEventDataKeyEndDate = "end";
    private final static String FNPEventDataKeyAudio = "sound";
    private final static String FNPEventDataKeyNetwork = "soundless";
    private final static String FNPEventDataKeyShared = "shared";
    private final static String FNPEventDataKeyPickingTime = "picking_duration";
    private final static String FNPEventDataKeySignalID = "signal_id";
    private final static String FNPEventDataKeyURL = "url";

    /**
     * Implemented in the native library that the constructor loads; the handler is given the full
     * bytes of one cached segment file together with its length.
     */
    private native void initEventHandlerWithData(byte[] eventData, int eventDataSize);
    private native void freeEventHandler();
    /**
     * The three update calls return a bit mask that updateMoment turns into a set of changed
     * moment parts.
     */
    private native int updateLightshowMoment(float timecode);
    private native int updateFanbingoMoment(int subphase, boolean isWinner, float pickingDuration);
    private native int updateLiveMoment(int livemode, int palette, int moment);
    /**
     * getMomentLink treats the returned text "STOP" as a request to stop the live controller's
     * timecode rather than as a link.
     */
    private native String getMomentLinkString();
    private native void updateFanbingoWinnerLink(String winnerLink);
    private native String getMomentImageDataString();
    private native int getMomentImageIndex();
    public native boolean getMomentFlash();
    public native int getMomentColor();
    public native void resetMoment();

    /**
     * Static count of queued data downloads. It is raised before each task starts and lowered in
     * that task's onPostExecute, and reaching zero is what reports a finished update; being
     * static, it is not reset by purge.
     */
    private static Integer pendingDownloads = 0;
    /**
     * Selects both the segment key in the event JSON and the first letter of a data file's code:
     * L, F or I.
     */
    private enum FNPEventDataObject {
        Undefined,
        Lightshow,
        Fanbingo,
        Images,
    }


//  ===================================================================================================
//  Singleton Methods
//  ===================================================================================================


    public static FNPEventController sharedInstance() {
        // Not guarded against concurrent first calls, so the first call is expected on one thread
        // before others use the instance.
        if (sharedInstance == null) {
            sharedInstance = new FNPEventController();
        }
        return sharedInstance;
    }

    private FNPEventController() {
        // The native library has to be loaded before any native method of this class is called,
        // which is why loading happens in the only constructor.
        System.loadLibrary("EvmerelDSP");
    }

    public void purge() {
        // Indices go back to -1 so that after a restart the first state change reloads its data
        // instead of assuming it is already in the native handler.
        activeLightshowDataIndex = -1;
        activeFanbingoDataIndex = -1;
        // Switching to Undefined purges and detaches the live controller first, so no further
        // state changes arrive while the native handler is being freed.
        setClientMode(EvmerelClientMode.Undefined);
        freeEventHandler();

        // Usually already null at this point because setClientMode(Undefined) cleared it.
        if (liveController != null) {
            liveController.purge();
            liveController = null;
        }
        if (fanbingoController != null) {
            fanbingoController.purge();
            fanbingoController = null;
        }

        // After this the cache methods log a missing context until a new instance receives one.
        context = null;

        // Invalidate the Singleton
        FNPEventController.sharedInstance = null;
    }


//  ===================================================================================================
//  Public Open API Methods
//  ===================================================================================================


    void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }
    String getAppIdentifier() {
        return this.appIdentifier;
    }


    public void setClientMode(EvmerelClientMode mode) {
	/*
	 *	Available Options:
	 *    1. Undefined
	 *    2. Audio
	 *    3. Manual
	 *    4. Network
	 */

        if (liveController != null) {

            // The old controller is purged and detached before the new one is chosen, so its later
            // state changes no longer reach propertyChange.
            liveController.purge();
            liveController.removePropertyChangeListener(this);
            liveController = null;

        }

        // Undefined, and any other value not listed, leaves no live controller; updateMoment then
        // returns an empty set.
        switch (mode) {
            case Audio:
                liveController = FNPAudioLiveController.sharedInstance();
                break;
            case Network:
                liveController = FNPNetworkLiveController.sharedInstance();
                break;
            case Manual:
                liveController = FNPManualLiveController.sharedInstance();
                break;
            default:
                break;
        }

        if (liveController != null) {
            liveController.addPropertyChangeListener(this);
        }

        // The mode is stored even when no controller was attached, because the cache lookups in
        // getActiveEventData still use it.
        clientMode = mode;
    }
    EvmerelClientMode getClientMode() {
        return clientMode;
    }


    /**
     * The passed set is modified in place; Reset, Listening and the detector's errors are always
     * supported.
     */
    public void setSupportedStates(EnumSet<EvmerelState> states) {

        // Add a few required states here.
        states.add(EvmerelState.Reset);
        states.add(EvmerelState.Listening);
        states.add(EvmerelState.MicAccessDenied);
        states.add(EvmerelState.EventDataMissing);
        states.add(EvmerelState.EventDataInvalid);

        // The set is kept by reference, so if the caller changes it later that also changes which
        // states are accepted here.
        supportedStates = states;
    }


    void setEventGroupID(String eventGroupID) {

        // The pattern must match the whole string, so a single non-ASCII character, as in
        // "Zürich", makes the ID null and disables the cache until a valid ID is set.
        if (eventGroupID != null && ! eventGroupID.matches("\\A\\p{ASCII}*\\z")) {
            Log.e("FNPEventController", "ClientID contains illegal characters.");
            eventGroupID = null;
        }

        // The cache is cleared while this.eventGroupID still holds the previous group, so the
        // files removed are the old group's. Changing from group "a" to "b" deletes "a.*", while
        // changing to "local" or setting the same ID deletes nothing.
        if (eventGroupID != null && ! eventGroupID.equals(FNPLocalEventSelector) && ! eventGroupID.equals(this.eventGroupID)) {
            // Clear Cache for previously active client ID
            clearCacheForCurrentEventGroup();
        }

        // Always reset active event and data index
        activeEvent = null;
        activeFanbingoDataIndex = -1;
        activeLightshowDataIndex = -1;

        // Set last, after the active event and both indices were reset, so no accessor can pair
        // the new group with an event of the old one.
        this.eventGroupID = eventGroupID;
    }
    String getEventGroupID() {
        return this.eventGroupID;
    }


    public FNPLiveController getLiveController() {
        return liveController;
    }


    // --- Download Interface --- //

    interface CacheUpdateHandler {
        void handle(CacheUpdateErrorCode errorCode);
    }

    enum CacheUpdateErrorCode {
        Undefined,
        DownloadsFinishedSuccessfully,
        NetworkConnectionOffline,
        EventListNotFound,
        EventListParsingFailed,
        DataDownloadFailed,
    }

    void updateEventCache(CacheUpdateHandler updateDidFinish) {
        /*
         * This method initiates the process of downloading Event Data.
         */

        if (this.eventGroupID == null) {
            // Without a group ID the handler is not called at all, so a caller waiting on it gets
            // no answer.
            Log.e("FNPEventController", "Could not update event cache. Missing Client ID.");
        }
        else {

            // Every later step reports through this handler, which might otherwise be null.
            if (updateDidFinish == null) {
                // If no handler is passed, we create a dummy so we won't have to check for null later on.
                updateDidFinish = new CacheUpdateHandler() {
                    @Override
                    public void handle(CacheUpdateErrorCode errorCode) {
                        return;
                    }
                };
            }

            // --- Delete old events from cache
            clearOldEventDataFromCache();

            // --- Build Event List URL
            SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);
            // The context must be non-null here because the preferences are read from it directly.
            // A stored "debugServerPath" switches the list to the debug server; otherwise the
            // group ID becomes part of the live list path.
            String debugServerPath = settings.getString("debugServerPath", null);

            String eventListURLString;
            if (debugServerPath != null) {
                // Requested Debug List
                eventListURLString = "http://debug-server.example/" + debugServerPath + "/events.json";
            } else {
                // Default "Live" URL
                eventListURLString = "https://static-content.example/appmanager/v1/event-group/" + this.eventGroupID + "/events.json";
            }

            // The list is downloaded in doInBackground off the main thread, and the rest of the
            // update continues in onPostExecute on the main thread.
            DownloadEventListTask eventListTask = new DownloadEventListTask();
            eventListTask.cacheUpdateHandler = updateDidFinish;
            eventListTask.execute(eventListURLString);
        }
    }


    private void downloadDataForEvent(JSONObject event, String eventID, CacheUpdateHandler downloadHandler) {

        // Maps each segment to its top-level key in the event JSON, such as Lightshow to
        // "lightshow".
        HashMap<FNPEventDataObject, String> segments = new HashMap<FNPEventDataObject, String>();
        segments.put(FNPEventDataObject.Lightshow, FNPEventDataKeyLightshow);
        segments.put(FNPEventDataObject.Fanbingo, FNPEventDataKeyFanbingo);
        segments.put(FNPEventDataObject.Images, FNPEventDataKeyImages);

        // Manual has no entry and is never downloaded; Undefined reads the "shared" list, which
        // holds data used by every mode, such as shared images.
        HashMap<EvmerelClientMode, String> modes = new HashMap<EvmerelClientMode, String>();
        modes.put(EvmerelClientMode.Audio, FNPEventDataKeyAudio);
        modes.put(EvmerelClientMode.Network, FNPEventDataKeyNetwork);
        modes.put(EvmerelClientMode.Undefined, FNPEventDataKeyShared);


        // Covers nine combinations of segment and mode, Network before Audio before shared. A
        // missing segment or list throws JSONException, leaves listOfItems null and is skipped.
        for (FNPEventDataObject segment : new FNPEventDataObject[]{FNPEventDataObject.Lightshow, FNPEventDataObject.Fanbingo, FNPEventDataObject.Images}) {
            for (EvmerelClientMode mode : new EvmerelClientMode[]{EvmerelClientMode.Network, EvmerelClientMode.Audio, EvmerelClientMode.Undefined}) {

                JSONArray listOfItems = null;
                try {
                    String segmentKey = segments.get(segment);
                    String modeKey = modes.get(mode);
                    listOfItems = event.getJSONObject(segmentKey).getJSONArray(modeKey);
                } catch (JSONException e) { }

                if (listOfItems != null && listOfItems.length() != 0) {

                    // --- Handle Array of Data Items ---
                    int numItems = listOfItems.length();

                    for (int i=0; i<numItems; i++) {

                        // --- Retrieve URl and Index ---
                        String url = null;
                        // signal_id is optional. Without it the item's position in the list
                        // becomes its cache index.
                        int signalID = -1;
                        try {
                            url = listOfItems.getJSONObject(i).getString(FNPEventDataKeyURL);
                            signalID = listOfItems.getJSONObject(i).optInt(FNPEventDataKeySignalID, -1);
                        } catch (JSONException e) { url = null; }

                        // The handler is told about the broken entry, but the loop carries on and
                        // queues the remaining items.
                        if (url == null) {
                            // The JSON Array is missing keys. Abort download.
                            downloadHandler.handle(CacheUpdateErrorCode.EventListParsingFailed);
                        }
                        else {
                            // The counter is raised before execute so that it already counts this
                            // task when any earlier task's onPostExecute checks it.
                            pendingDownloads += 1;
                            DownloadEventDataTask task = new DownloadEventDataTask();
                            task.eventID = eventID;
                            task.mode = mode;
                            task.segment = segment;
                            // For the list [{url, signal_id: 5}, {url}] the two items are cached
                            // under indices 5 and 1.
                            task.itemIndex = (signalID > -1) ? signalID : i;
                            task.downloadHandler = downloadHandler;
                            task.execute(url);
                        }
                    }

                }
            }
        }

        // The counter is shared across all events in one update, so it stays above zero while
        // downloads queued for an earlier event are still running.
        if (pendingDownloads == 0) {
            // No data items were found. Execute handler now.

            downloadHandler.handle(CacheUpdateErrorCode.DownloadsFinishedSuccessfully);
        }

    }


    public boolean createLightshowEventWithDataFromFile(int resourceID) {
         /* Loads lightshow data from a raw resource and stores it as a local event. */

        // --- Read Data from Resource ---
        byte[] localData = null;
        // The whole raw resource is read into memory in 4 KB chunks and later written to the cache
        // as a single data object.
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceID);

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024 * 4;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            inputStream.close();
            byteBuffer.close();
            localData = byteBuffer.toByteArray();
        }
        catch (IOException | Resources.NotFoundException e) {
            // A missing or unreadable resource leaves no group selected, so the cache accessors do
            // nothing until a group is set again.
            setEventGroupID(null);
            Log.e("FNP", "Error reading data resource.");
            return false;
        }

        // --- Create Event JSON ---
        setEventGroupID(FNPLocalEventSelector);
        // "local" is both the group ID and the event ID, so this event's files are named
        // "local.local.*" and are not removed by setEventGroupID when it switches to "local".
        String eventID = FNPLocalEventSelector;

        JSONObject localEvent = new JSONObject();
        JSONObject eventData = new JSONObject();
        JSONObject lightshowData = new JSONObject();
        JSONObject audioLightshow = new JSONObject();
        JSONArray audioLightshowList = new JSONArray();

        try {
            eventData.put(FNPEventDataKeyID, eventID);
            // The start lies one second in the past, so loadNextEvent sees a negative start offset
            // and takes the event as already running.
            eventData.put(FNPEventDataKeyStartDate, (System.currentTimeMillis() / 1000) - 1);
            // An end of Long.MAX_VALUE keeps the event valid in loadNextEvent and keeps now minus
            // end negative, so clearOldEventDataFromCache never removes it.
            eventData.put(FNPEventDataKeyEndDate, Long.MAX_VALUE);
            eventData.put(FNPEventDataKeyCountdown, 0);

            // The event list format expects a url in every item. The event is written straight to
            // the cache here and never goes through downloadDataForEvent, so this value is never
            // fetched.
            audioLightshow.put(FNPEventDataKeyURL, eventID);
            audioLightshowList.put(audioLightshow);
            lightshowData.put(FNPEventDataKeyTitle, "Local Lightshow");
            lightshowData.put(FNPEventDataKeyAudio, audioLightshowList);

            localEvent.put(FNPEventDataKeyEvent, eventData);
            localEvent.put(FNPEventDataKeyLightshow, lightshowData);
            // Version 0 is also what versionOfCachedEventFile reports for a missing file, so any
            // downloaded version above 0 would count as newer.
            localEvent.put(FNPEventDataKeyVersion, 0);
        }
        catch (JSONException e) {
            Log.v("FNP", "Error writing JSON data.");
            return false;
        }

        // --- Write Data to Cache ---
        this.writeDataToCache(localData, eventID, FNPEventDataObject.Lightshow, EvmerelClientMode.Audio, 0);
        this.writeDataToCache(localData, eventID, FNPEventDataObject.Lightshow, EvmerelClientMode.Manual, 0);
        this.writeEventToCache(localEvent);

        Log.v("FNP", "Added lightshow data from local file to Event cache.");
        return true;
    }


//  ===================================================================================================
//  Private Event Selector Methods
//  ===================================================================================================


    private void loadNextEvent() {
        /*
         * This method is used to load the next event that is either currently
         * active or upcoming.
         */

        if (context == null) {

            Log.e("FNPEventController", "Error loading next event. Missing Application context.");
        }
        else {

            // Only files named "<group>.<event>.E.<version>" are considered.
            File[] eventFiles = listOfCachedEventFiles();
            if (eventFiles != null && eventFiles.length != 0) {

                // Holds the smallest start offset found so far; if it is still Long.MAX_VALUE
                // after the loop, no event qualified.
                Long secondsToNextEvent = Long.MAX_VALUE;
                for (File file : eventFiles) {

                    JSONObject thisEvent = readJSONObjectFromCache(file.getName());
                    // A single unreadable event file ends the search with no active event, even
                    // when other files are fine.
                    if (thisEvent == null) {
                        Log.e("FNPEventController", "Error loading next event. Event file not found.");
                        activeEvent = null;
                        return;
                    }

                    // --- Check Validity ---
                    try {
                        JSONObject theEvent = thisEvent.getJSONObject(FNPEventDataKeyEvent);
                        // Both offsets are in seconds relative to now; a negative start means the
                        // event has begun.
                        Long secondsToEventStart = theEvent.getLong(FNPEventDataKeyStartDate) - (System.currentTimeMillis() / 1000);
                        Long secondsToEventEnd = theEvent.getLong(FNPEventDataKeyEndDate) - (System.currentTimeMillis() / 1000);

                        // An event qualifies only before its end, and only if it offers something
                        // a supported state can use: a lightshow segment for Live or Lightshow, or
                        // a fanbingo list that matches the client mode for Fanbingo.
                        if (secondsToEventEnd > 0 && (
                                supportedStates.contains(EvmerelState.Live) && thisEvent.optJSONObject(FNPEventDataKeyLightshow) != null ||
                                        supportedStates.contains(EvmerelState.Lightshow) && thisEvent.optJSONObject(FNPEventDataKeyLightshow) != null ||
                                        supportedStates.contains(EvmerelState.Fanbingo) && this.clientMode == EvmerelClientMode.Audio && thisEvent.optJSONObject(FNPEventDataKeyFanbingo) != null && thisEvent.optJSONObject(FNPEventDataKeyFanbingo).optJSONArray(FNPEventDataKeyAudio) != null ||
                                        supportedStates.contains(EvmerelState.Fanbingo) && this.clientMode == EvmerelClientMode.Network && thisEvent.optJSONObject(FNPEventDataKeyFanbingo) != null && thisEvent.optJSONObject(FNPEventDataKeyFanbingo).optJSONArray(FNPEventDataKeyNetwork) != null)) {

                            // Logic for finding active or next event.
                            if (secondsToEventStart < 0) {
                                // A running event is taken at once and ends the search. When
                                // several events are running, the first in listFiles order wins,
                                // and File does not specify that order.
                                activeEvent = thisEvent;
                                secondsToNextEvent = secondsToEventStart;
                                break;
                            }
                            else if (secondsToEventStart < secondsToNextEvent) {
                                // Among events that have not started, the earliest start wins:
                                // with offsets of 200 and 100 seconds, the event starting in 100
                                // seconds becomes active.
                                activeEvent = thisEvent;
                                secondsToNextEvent = secondsToEventStart;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("FNPEventController", "Error loading next event. JSON parser error.");
                        activeEvent = null;
                        return;
                    }
                }
                // Reached when no file qualified, for example when every cached event has ended or
                // offers only segments for unsupported states.
                if (secondsToNextEvent == Long.MAX_VALUE) {
                    Log.e("FNPEventController", "Error loading next event. Could not find upcoming event.");
                    activeEvent = null;
                }
            }
            else {
                activeEvent = null;
            }
        }
    }


    private JSONObject getActiveEvent() {
        /*  This is a convenience method which returns the current active Event.
         *  It automatically checks if the event ends and updates the active event
         *  if it does.
         */

        JSONObject result = null;
        // The event is loaded lazily on first use after any reset.
        if (activeEvent == null) {
            loadNextEvent();
        }

        try {
            // If loadNextEvent found nothing, activeEvent is still null, and the
            // NullPointerException raised here is caught by the general catch below, which returns
            // null.
            Long endDate = activeEvent.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyEndDate);
            // An event that has ended is replaced by the next qualifying one, and the replacement,
            // or null, is returned without its own dates being checked again.
            if (endDate < (System.currentTimeMillis() / 1000)) {
                loadNextEvent();
            }
        } catch (JSONException e) {
            Log.e("FNPEventController", "Error loading next event. JSON parser error.");
            return result;
        } catch (Exception e) {
            Log.e("FNPEventController", "Error loading next event. Cache is empty.");
            return result;
        }

        result = activeEvent;
        return result;
    }


//  ===================================================================================================
//  Private Event Accessor Methods
//  ===================================================================================================


    private JSONObject getActiveEventLightshow() {
        /*
         * Retrieve information about the active Lightshow based on
         * the activeLightshowDataIndex.
         */
        JSONObject result = null;

        if (activeEvent == null) {
            loadNextEvent();
        }

        try {
            // Only Audio and Network have lightshow lists here; Manual and Undefined return null.
            // An index of -1 makes getJSONObject throw, which also returns null.
            switch (clientMode) {
                case Audio:
                    result = activeEvent.getJSONObject(FNPEventDataKeyLightshow).getJSONArray(FNPEventDataKeyAudio).getJSONObject(activeLightshowDataIndex);
                    break;
                case Network:
                    result = activeEvent.getJSONObject(FNPEventDataKeyLightshow).getJSONArray(FNPEventDataKeyNetwork).getJSONObject(activeLightshowDataIndex);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        } catch (NullPointerException e) {
            // Reached when loadNextEvent found no event and activeEvent is still null.
            Log.e("FNPEventController", "Error parsing event. Active event is empty.");
        }

        return result;
    }


    private JSONObject getActiveEventFanbingo() {
        /*
         * Retrieve information about the active Fanbingo token based on
         * the activeFanbingoDataIndex
         */
        JSONObject result = null;
        JSONArray fanbingos = null;

        if (activeEvent == null) {
            loadNextEvent();
        }

        try {
            // Manual reads the same "sound" list as Audio. Any other mode returns null before the
            // search.
            switch (clientMode) {
                case Audio:
                case Manual:
                    fanbingos = activeEvent.getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyAudio);
                    break;
                case Network:
                    fanbingos = activeEvent.getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyNetwork);
                    break;
                default:
                    return result;
            }
        } catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
            return result;
        } catch (NullPointerException e) {
            Log.e("FNPEventController", "Error parsing event. Active event is empty.");
            return result;
        }


        // --- Search for Signal ID ---
        for (int i=0; i<fanbingos.length(); i++) {
            try {
                // Entries are matched by signal_id first, the same value downloadDataForEvent used
                // as the cache index.
                JSONObject thisFanbingo = fanbingos.getJSONObject(i);
                int thisID = thisFanbingo.optInt(FNPEventDataKeySignalID, -1);
                // A missing signal_id gives -1, so such entries never match here.
                if (thisID > -1 && thisID == activeFanbingoDataIndex) {
                    result = thisFanbingo;
                    break;
                }
            } catch (JSONException e) {
                Log.e("FNPEventController", "Error parsing event. JSON parser error.");
                break;
            }
        }


        // Without a signal_id match, the index is used as a list position: for [{signal_id: 3},
        // {}] and index 1, the second entry is returned.
        if (result == null && activeFanbingoDataIndex < fanbingos.length()) {
            result = fanbingos.optJSONObject(activeFanbingoDataIndex);
        }

        return result;
    }


    String getActiveEventID() {

        String result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                // The "selector" value is also the event ID used in cache file names, so this
                // result decides which data files getActiveEventData opens.
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getString(FNPEventDataKeyID);
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    String getActiveEventAnalyticsID() {

        String result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getString(FNPEventDataKeyAnalyticsID);
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    Long getActiveEventStartDate() {

        Long result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyStartDate);
            } else {
                // With no active event the result is 0, while a JSON error leaves it null, so
                // callers can tell the two cases apart.
                result = 0L;
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    Long getActiveEventEndDate() {

        Long result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyEndDate);
            } else {
                result = 0L;
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    Long getActiveEventCountdown() {

        Long result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyCountdown);
            } else {
                result = 0L;
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    String getActiveEventSegmentTitle() {
        /* This method returns the title of the lightshow or fanbingo segment, depending on what is active */

        String title = null;
        // The lightshow title wins whenever a lightshow state is supported and either lightshow
        // list exists; the checks load the active event, and the title is then read from the field
        // they filled.
        if ((supportedStates.contains(EvmerelState.Live) || supportedStates.contains(EvmerelState.Lightshow)) && (activeEventContainsAudioLightshow() || activeEventContainsNetworkLightshow()) ) {
            try { title = activeEvent.getJSONObject(FNPEventDataKeyLightshow).getString(FNPEventDataKeyTitle); }
            catch (JSONException e) { title = null; }
        }
        else if (supportedStates.contains(EvmerelState.Fanbingo) && (activeEventContainsAudioFanbingo() || activeEventContainsNetworkFanbingo())) {
            try { title = activeEvent.getJSONObject(FNPEventDataKeyFanbingo).getString(FNPEventDataKeyTitle); }
            catch (JSONException e) { title = null; }
        }
        return title;
    }


    JSONObject getActiveEventCoordinates() {

        JSONObject result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyEvent).getJSONObject(FNPEventDataKeyCoordinates);
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    String[] getActiveEventNetworkFanbingoTokens() {
        /*
         * Returns the latest available Fanbingo tokens.
         * If the tokens can't be read, or the active event is empty, this method returns null.
         */

        String[] result = null;
        JSONArray fanbingos = null;
        try {
            // With no active event getActiveEvent returns null, and the NullPointerException that
            // follows is caught below and returns null.
            fanbingos = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyNetwork);
        } catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing Network Fanbingo definitions.");
            return result;
        } catch (NullPointerException e) {
            return result;
        }

        List<String> tokenListBuilder = new ArrayList<String>();
        for (int i=0; i<fanbingos.length(); i++) {

            try {
                // A single entry without "selector" discards the whole list and returns null.
                String theToken = fanbingos.getJSONObject(i).getString(FNPEventDataKeyID);
                tokenListBuilder.add(theToken);
            } catch (JSONException e) {
                Log.e("FNPEventController", "Error parsing Fanbingo Tokens.");
                return result;
            }
        }

        result = tokenListBuilder.toArray(new String[tokenListBuilder.size()]);
        return result;
    }


    String[] getActiveEventNetworkFanbingoTokenURLs() {
    /*
     * Returns the latest available Fanbingo token URLs.
     * If the URLs can't be read, or the active event is empty, this method returns null.
     */

        String[] result = null;
        JSONArray fanbingos = null;

        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent == null) {
                return result;
            }

            // --- Grab all Tokens at once ---
            fanbingos = theEvent.getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyNetwork);
        } catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
            return result;
        }

        List<String> tokenListBuilder = new ArrayList<String>();
        for (int i=0; i<fanbingos.length(); i++) {

            try {
                // The URL comes from the "url_soundless_file" key of every network fanbingo entry,
                // and one missing key returns null for all of them.
                String theToken = fanbingos.getJSONObject(i).getString(FNPEventDataKeyFanbingoTokenURL);
                tokenListBuilder.add(theToken);
            } catch (JSONException e) {
                Log.e("FNPEventController", "Error parsing Fanbingo Tokens.");
                return result;
            }
        }

        result = tokenListBuilder.toArray(new String[tokenListBuilder.size()]);
        return result;
    }


    String getActiveEventMultisectorSupportURL() {
        /*
         * Returns the multisector support URL for the active event.
         * If no URL is set, or the active event or its multisector segment are not set, this function returns null.
         */

        String result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                // Throws when the event has no "multisector" object or no "support_url", and both
                // cases return null.
                result = theEvent.getJSONObject(FNPEventDataKeyMultisector).getString(FNPEventDataKeySupportURL);
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    JSONObject getActiveEventMultisectorMapping() {
        /* This method returns the raw multisector mapping object. */

        JSONObject result = null;
        try {
            JSONObject theEvent = getActiveEvent();
            if (theEvent != null) {
                result = theEvent.getJSONObject(FNPEventDataKeyMultisector).getJSONObject(FNPEventDataKeyMapping);
            }
        }
        catch (JSONException e) {
            Log.e("FNPEventController", "Error parsing event. JSON parser error.");
        }
        return result;
    }


    ArrayList<String> getActiveEventMultisectorSortedMappingKeys() {
        /*
         * This retrieves all the keys from the mapping and returns them in
         * alphabetical order.
         */

        ArrayList<String> result = new ArrayList<String>();

        JSONObject jsonMapping = getActiveEventMultisectorMapping();
        if (jsonMapping != null) {

            // The mapping is fetched a second time here; names() returns null when the object has
            // no keys.
            JSONArray rawKeys = getActiveEventMultisectorMapping().names();
            try {
                if (rawKeys == null || rawKeys.length() == 0) {
                    // An empty mapping turns into the single key "?", so callers get one entry
                    // instead of an empty list.
                    rawKeys = new JSONArray("[\"?\"]");
                }

                for (int i=0; i<rawKeys.length(); i++) {
                    result.add(rawKeys.get(i).toString());
                }
                // Sorting ignores case, so the keys "b", "A" and "c" come out as A, b, c.
                Collections.sort(result, String.CASE_INSENSITIVE_ORDER);

            } catch (JSONException e) {
                Log.e("EvmerelActivity", "Error processing Multisector mapping.");
            }
        }
        return result;
    }


    // --- Age Verification --- //

    int getActiveEventMinimumAge() {
        int result;
        try {
            // The lightshow segment is read when a lightshow state is supported, even if the event
            // only has fanbingo.
            if (supportedStates.contains(EvmerelState.Lightshow) || supportedStates.contains(EvmerelState.Live)){
                result = getActiveEvent().getJSONObject(FNPEventDataKeyLightshow).getInt(FNPEventDataKeyAgeVerification);
            }
            else if (supportedStates.contains(EvmerelState.Fanbingo)) {
                result = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getInt(FNPEventDataKeyAgeVerification);
            }
            else {
                result = 0;
            }
        }
        catch (Exception e) {
            // A missing event, segment or "minimum_age" key, and any other exception, counts as no
            // age limit.
            result = 0;
        }
        return result;
    }


    String getActiveEventMinimumAgeURL() {
        String result;
        try {
            if (supportedStates.contains(EvmerelState.Lightshow) || supportedStates.contains(EvmerelState.Live)){
                result = getActiveEvent().getJSONObject(FNPEventDataKeyLightshow).getString(FNPEventDataKeyAgeVerificationURL);
            }
            else if (supportedStates.contains(EvmerelState.Fanbingo)) {
                result = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getString(FNPEventDataKeyAgeVerificationURL);
            }
            else {
                result = null;
            }
        }
        catch (Exception e) {
            result = null;
        }
        return result;
    }


    // --- Segment & Payload Checkers --- //

    private Boolean activeEventContainsAudioLightshow() {
        Boolean result;
        try {
            // getJSONObject and getJSONArray throw when a key is missing or of the wrong type, so
            // the comparison is only reached with an existing array and is then true; a missing
            // active event ends in the NullPointerException branch.
            result = getActiveEvent().getJSONObject(FNPEventDataKeyLightshow).getJSONArray(FNPEventDataKeyAudio) != null;
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }
    private Boolean activeEventContainsNetworkLightshow() {
        Boolean result;
        try {
            result = getActiveEvent().getJSONObject(FNPEventDataKeyLightshow).getJSONArray(FNPEventDataKeyNetwork) != null;
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }


    private Boolean activeEventContainsAudioFanbingo() {
        Boolean result;
        try {
            result = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyAudio) != null;
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }
    private Boolean activeEventContainsNetworkFanbingo() {
        Boolean result;
        try {
            result = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getJSONArray(FNPEventDataKeyNetwork) != null;
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }


    Boolean activeEventUsesAlternateFrequencyBand() {
        Boolean result = null;
        try {
            // An event without "alternate_band" uses the default band, which is reported as false.
            result = getActiveEvent().getJSONObject(FNPEventDataKeyEvent).getBoolean(FNPEventDataKeyAlternateBand);
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }


    Boolean activeEventContainsMultisectorMapping() {
        /* This returns true if the event has a multisector segment and the supported segment enables multisector. */

        Boolean result = null;
        try {
            // A missing "multisector" object throws instead of returning null, and the catch turns
            // that into false.
            if  (getActiveEvent().getJSONObject(FNPEventDataKeyMultisector) == null) {
                result = false;
            }
            else if (! supportedStates.contains(EvmerelState.Lightshow) && ! supportedStates.contains(EvmerelState.Live)) {
                if (supportedStates.contains(EvmerelState.Fanbingo)) {
                    // When lightshow states are not supported, the fanbingo segment's own
                    // "multisector" flag decides.
                    result = getActiveEvent().getJSONObject(FNPEventDataKeyFanbingo).getBoolean(FNPEventDataKeyMultisector);
                }
                else {
                    result = false;
                }
            }
            else {
                // The lightshow segment's flag decides whenever a lightshow state is supported.
                result = getActiveEvent().getJSONObject(FNPEventDataKeyLightshow).getBoolean(FNPEventDataKeyMultisector);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    private Boolean activeEventContainsSharedImages() {
        Boolean result = false;

        try {
            // Tells getMomentImage whether to read images from cached "IX" files or to decode them
            // from the native moment data.
            result = getActiveEvent().getJSONObject(FNPEventDataKeyImages).getJSONArray(FNPEventDataKeyShared) != null;
        } catch (JSONException e) {
            result = false;
        }
        catch (NullPointerException e) {
            result = false;
        }
        return result;
    }


    private byte[] getActiveEventData(FNPEventDataObject type, Integer dataIndex) {
        // The file name follows the current client mode, so in Manual mode only "LM" files are
        // found, and the only ones shown being written are those of the local event.
        return loadDataFromCache(getActiveEventID(), type, clientMode, dataIndex);
    }


//  ===================================================================================================
//  Private Utility Methods
//  ===================================================================================================


    void setLightshowSector(int sector) {
        // Any negative value counts as no sector, so -5 is stored as -1.
        if (sector <= -1) {
            lightshowSector = -1;
        }
        else {
            lightshowSector = sector;
        }
    }
    int getLightshowSector() {
        return this.lightshowSector;
    }


    public void resetFanbingo() {
        // Clearing the index makes the next Fanbingo state reload its data and ask for a ticket
        // again.
        this.activeFanbingoDataIndex = -1;
        this.activeFanbingoTicket = null;
        this.activeFanbingoWinner = false;
    }


    EnumSet<EvmerelMomentChange> updateMoment() {
        EnumSet<EvmerelMomentChange> result = EnumSet.noneOf(EvmerelMomentChange.class);
        Integer mask = 0;

        // Nothing is updated while the live controller is missing or is in a state outside the
        // supported set.
        if (liveController != null && supportedStates.contains(liveController.getState())) {

            // Each state passes different controller values to its native update, and other states
            // leave the mask at 0.
            switch (liveController.getState()) {
                case Lightshow:
                    mask = updateLightshowMoment(liveController.getTimecode());
                    break;
                case Fanbingo:
                    mask = updateFanbingoMoment(liveController.getFanbingoPhase(), activeFanbingoWinner, activeFanbingoPickingDuration);
                    break;
                case Live:
                    mask = updateLiveMoment(liveController.getLiveType(), liveController.getLiveIndex1(), liveController.getLiveIndex2());
                    break;
                default:
                    break;
            }

            // Every bit set in the mask adds one change, so a mask of 0x5 gives Color and Link.
            if ((mask & 0x1) != 0) {
                result.add(EvmerelMomentChange.Color);
            }
            if ((mask & 0x2) != 0) {
                result.add(EvmerelMomentChange.Image);
            }
            if ((mask & 0x4) != 0) {
                result.add(EvmerelMomentChange.Link);
            }
            if ((mask & 0x8) != 0) {
                result.add(EvmerelMomentChange.Flash);
            }
        }
        return result;
    }


    enum EvmerelMomentChange {
        Color,
        Image,
        Link,
        Flash
    }


    String getMomentLink() {
        String result;

        // The text "STOP" stops the controller's timecode and yields no link. The native string is
        // read again on every branch.
        if (getMomentLinkString().equals("STOP")) {
            liveController.stopTimecode();
            result = null;
        }
        else if (activeFanbingoTicket != null) {
            try {
                // A winning ticket replaces the moment's link with the ticket's "winner_url"; if
                // that key is missing, the moment's own link is used instead.
                if (activeFanbingoWinner) {
                    result = activeFanbingoTicket.getJSONObject("data").getString("winner_url");
                }
                else {
                    result = getMomentLinkString();
                }
            }
            catch (JSONException e) {
                result = getMomentLinkString();
            }
        }
        else {
            result = getMomentLinkString();
        }

        return result;
    }


    Bitmap getMomentImage() {
        /*
         * This will return a Bitmap when ready, and null otherwise.
         * It automatically resizes the Bitmap according
         * to the device geometry.
         */

        Bitmap result = null;
        byte[] imageData = null;


        // Events with shared images store every image as a data file; the native engine only
        // reports which index to show, and -1 or lower means no image.
        if (activeEventContainsSharedImages()) {
            int index = getMomentImageIndex();
            if (index <= -1) {
                return null;
            } else {
                // Undefined is passed explicitly, because shared images are cached under the "X"
                // mode letter no matter which client mode is in use.
                imageData = loadDataFromCache(getActiveEventID(), FNPEventDataObject.Images, EvmerelClientMode.Undefined, index);
            }
        } else {
            String base64String = getMomentImageDataString();
            // A string shorter than two characters is treated as no image.
            if (base64String == null || base64String.length() < 2) {
                return null;
            } else {
                imageData = Base64.decode(base64String, Base64.DEFAULT);
            }
        }

        if (imageData == null) {
            return null;
        }


        // --- Load Image Header ---
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixels are loaded.
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;


        // --- Detect actual display size ---
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The system display metrics give the full screen size in pixels, which is used to limit
        // decoded images.
        int displayHeight = metrics.heightPixels;
        int displayWidth = metrics.widthPixels;


        // --- Set Sampling Size ---
        int samplingSize = 1;
        // Downsampling only happens when one side is more than twice the screen's side.
        if (imageHeight > 2*displayHeight || imageWidth > 2*displayWidth) {

            // --- Round down to a power of two ---
            final double log2 = Math.log(2.0);
            // Each factor is the base-2 logarithm of the image-to-screen ratio, rounded down.
            double samplingWidth = Math.floor(Math.log((double) imageWidth / (double) displayWidth) / log2);
            double samplingHeight = Math.floor(Math.log((double) imageHeight / (double) displayHeight) / log2);

            // The smaller factor wins and never goes below zero. An 8000x6000 image on a 1000x1500
            // screen gives factors 3 and 2, so it is sampled by 4 to 2000x1500; a 4000x3000 image
            // on a 1080x1920 screen gives 1 and 0, so it stays at full size.
            samplingSize = 1 << Math.max(0, (int) Math.min(samplingWidth, samplingHeight));
        }


        // --- Load the Image into Memory ---
        options.inSampleSize = samplingSize;
        options.inJustDecodeBounds = false;

        // inSampleSize divides both sides by the factor while decoding, which keeps a large image
        // from being decoded at full size.
        result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        return result;
    }

//  ===================================================================================================
//  Possible User Information Storage...
//  ===================================================================================================

    void setUserInformation(HashMap<String, String> information) {

    }

    long getUserBirthday() {
        SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);
        // Returns 0 when no birthday was ever stored.
        return settings.getLong("userBirthday", 0);
    }

    String getDeviceID() {
        SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);
        // The ID is created once per installation and kept in preferences under "uuid"; an empty
        // value means none has been stored yet.
        String uuid = settings.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            // apply writes in the background, but the value is already visible to later reads
            // through the same preferences.
            editor.putString("uuid", uuid);
            editor.apply();
        }
        return uuid;
    }


//  ===================================================================================================
//  Private Cache Interface
//  ===================================================================================================


    // --- Event Data Accessor Methods --- //

    private void writeEventToCache(JSONObject event) {
        if (eventGroupID == null) {
            Log.e("FNPEventController", "Error writing Event Data to Cache. No Client ID.");
        }
        else if (context == null) {
            Log.e("FNPEventController", "Error writing Event Data to Cache. Missing Application Context.");
        }
        else {
            try {
                String eventID = event.getJSONObject(FNPEventDataKeyEvent).getString(FNPEventDataKeyID);
                Long eventVersion = event.getLong(FNPEventDataKeyVersion);
                // The version is the last dot-separated part of the name; group "g1", event "42"
                // and version 3 give "g1.42.E.3", which versionOfCachedEventFile reads back.
                String filename = eventGroupID + "." + eventID + ".E." + Long.toString(eventVersion);
                writeJSONObjectToCache(event, filename);
            } catch (JSONException e) {
                Log.e("FNPEventController", "Error writing Event Data to Cache. JSON parser error.");
            }
        }

    }


    private JSONObject loadEventFromCache(String eventID) {
        JSONObject result = null;
        if (eventGroupID == null) {
            Log.e("FNPEventController", "Error loading Event Data from Cache. No EventGroupID.");
        }
        else if (context == null) {
            Log.e("FNPEventController", "Error loading Event Data from Cache. Missing Application Context.");
        }
        else {
            // Only the first matching file is read when several versions of the event exist.
            File eventFile = cachedEventFileForEvent(eventID);
            if (eventFile != null) {
                result = readJSONObjectFromCache(eventFile.getName());
            }
        }
        return result;
    }


    private void writeDataToCache(byte[] data, String eventID, FNPEventDataObject dataObject, EvmerelClientMode mode, int itemIndex) {

        String filenameComponent1 = null;
        // Segment and mode make up a two-letter code; a Fanbingo item for Network becomes "FN".
        switch (dataObject) {
            case Lightshow:
                filenameComponent1 = "L";
                break;
            case Fanbingo:
                filenameComponent1 = "F";
                break;
            case Images:
                filenameComponent1 = "I";
                break;
            default:
                break;
        }

        switch (mode) {
            case Audio:
                filenameComponent1 += "A";
                break;
            case Network:
                filenameComponent1 += "N";
                break;
            case Manual:
                filenameComponent1 += "M";
                break;
            case Undefined:
                filenameComponent1 += "X";
                break;
            default:
                break;
        }

        // Group "g1", event "42", Lightshow, Audio and index 0 give "g1.42.LA.0".
        String filename = eventGroupID + "." + eventID + "." + filenameComponent1 + "." + Long.toString(itemIndex);
        writeDataObjectToCache(data, filename);

    }


    /**
     * Builds the same name as writeDataToCache, so a write and a read match only when segment,
     * mode and index are all the same.
     */
    private byte[] loadDataFromCache(String eventID, FNPEventDataObject dataObject, EvmerelClientMode mode, int itemIndex) {

        String filenameComponent1 = null;
        switch (dataObject) {
            case Lightshow:
                filenameComponent1 = "L";
                break;
            case Fanbingo:
                filenameComponent1 = "F";
                break;
            case Images:
                filenameComponent1 = "I";
                break;
            default:
                break;
        }

        switch (mode) {
            case Audio:
                filenameComponent1 += "A";
                break;
            case Network:
                filenameComponent1 += "N";
                break;
            case Manual:
                filenameComponent1 += "M";
                break;
            case Undefined:
                filenameComponent1 += "X";
                break;
            default:
                break;
        }

        String filename = eventGroupID + "." + eventID + "." + filenameComponent1 + "." + Long.toString(itemIndex);
        return readDataObjectFromCache(filename);
    }


    private void writeTicketToCache(JSONObject ticket, String eventID, int itemIndex) {
        String filenameComponent1 = "T";
        // Ticket files use the code "T" with the fanbingo data index, such as "g1.42.T.7".
        String filename = eventGroupID + "." + eventID + "." + filenameComponent1 + "." + Long.toString(itemIndex);
        writeJSONObjectToCache(ticket, filename);
    }


    private JSONObject loadTicketFromCache(String eventID, int itemIndex) {
        // With the ticket cache disabled, stored tickets are ignored even when their files exist.
        if (! enableTicketCache) {
            return null;
        }
        else {
            String filenameComponent1 = "T";
            String filename = eventGroupID + "." + eventID + "." + filenameComponent1 + "." + Long.toString(itemIndex);
            return readJSONObjectFromCache(filename);
        }
    }


    void clearAllTicketsFromCache() {
        if (context == null) {
            Log.e("FNPEventController", "Error clearing Ticket Cache. Missing Application Context.");
        }
        else {

            // Covers the ticket files of every event in the current group.
            File[] tickets = this.listOfCachedTicketFiles();
            if (tickets == null || tickets.length == 0) {
                return;
            }

            for (File file : tickets) {
                context.deleteFile(file.getName());
            }
        }
    }


    private Long versionOfCachedEventFile(String eventID) {
        File cachedEventFile = this.cachedEventFileForEvent(eventID);
        Long cachedVersion = null;

        // A missing file counts as version 0, so any positive version in the list is treated as
        // new.
        if (cachedEventFile == null) {
            cachedVersion = 0L;
        }
        else {
            String[] filenameComponents = cachedEventFile.getName().split("\\.");
            // For "g1.42.E.3" the last part is 3; a list entry with version 4 is then newer and
            // replaces the cached data.
            cachedVersion = Long.valueOf(filenameComponents[filenameComponents.length-1]);
        }

        return cachedVersion;
    }


    private void clearCachedDataForEvent(String eventID) {
        if (context == null) {
            Log.e("FNPEventController", "Error clearing Cache. Missing Application Context.");
        }
        else {

            // Removes every file of the event: the event file, its data files and its tickets.
            File[] files = listOfCachedFilesForEvent(eventID);
            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                context.deleteFile(file.getName());
            }

        }
    }


    private void clearTicketFromCache(String eventID, int itemIndex) {
        if (context == null) {
            Log.e("FNPEventController", "Error clearing Cache. Missing Application Context.");
        }
        else {

            // Removes every ticket file whose name starts with this event's ticket prefix.
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return filename.startsWith(eventGroupID + "." + eventID + ".T.");
                }
            };

            File[] files = listOfCachedFiles(filenameFilter);
            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                context.deleteFile(file.getName());
            }
        }
    }


    private void clearOldEventDataFromCache() {
        /*
         * Remove the cached event files of events that ended more than 24 hrs ago.
         */

        if (context == null) {
            Log.e("FNPEventController", "Error purging Cache. Missing Application Context.");
        }
        else {

            File[] files = listOfCachedEventFiles();
            if (files == null || files.length == 0) {
                // No cached event files were found. Continue.
                return;
            }

            for (File file : files) {

                // A file that can't be read or parsed is deleted without looking at its dates.
                JSONObject fileObject = readJSONObjectFromCache(file.getName());
                if (fileObject == null) {

                    // Something has gone wrong with this file. Just delete it.
                    context.deleteFile(file.getName());
                }
                else {
                    // Check age of end date
                    try {

                        Long endDate = fileObject.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyEndDate);
                        String eventID = fileObject.getJSONObject(FNPEventDataKeyEvent).getString(FNPEventDataKeyID);

                        // The margin is 24 hours in seconds, 86400. An event that ended at 1000 is
                        // removed once now passes 87400, because now minus end then exceeds the
                        // margin.
                        Long timeMargin = 24l * 60l * 60l;
                        Long now = System.currentTimeMillis() / 1000;

                        if ((now - endDate) > timeMargin) {

                            // --- Delete event ---
                            context.deleteFile(file.getName());
                            // Only the event file is removed here, while its data files stay until
                            // the group or the event is cleared.
                            Log.i("FNPEventController", "Old data removed for eventID " + eventID);

                        }

                    } catch (JSONException e) {
                        Log.i("FNPEventController", "Error clearing cache. JSON parser error.");
                    }
                }

            }

        }

    }


    void clearCacheForCurrentEventGroup() {
        if (context == null) {
            Log.e("FNPEventController", "Error clearing Cache. Missing Application Context.");
        }
        else {

            // Covers every file of the group: events, data and tickets.
            File[] files = listOfCachedFilesForCurrentEventGroupID();
            if (files == null || files.length == 0) {
                // There are no cached files. Continue.
                return;
            }

            for (File file : files) {
                context.deleteFile(file.getName());
            }

            // Always reset active event when purging cache
            activeEvent = null;
            // Reached only when files were deleted; with an empty cache the active event and
            // indices keep their values.
            activeLightshowDataIndex = -1;
            activeFanbingoDataIndex = -1;
            activeFanbingoTicket = null;
        }

    }


    // --- Cached File Methods --- //

    private File[] listOfCachedFilesForCurrentEventGroupID() {
        File[] result = null;

        // With no group, null is returned, and callers treat that like an empty list.
        if (this.eventGroupID == null) {
            // Do nothing.
        }
        else {

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    // The dot keeps out the files of a group whose ID only starts with this one.
                    return filename.startsWith(eventGroupID + ".");
                }
            };
            result = listOfCachedFiles(filenameFilter);
        }

        return result;
    }


    private File[] listOfCachedEventFiles() {
        File[] result = null;

        if (this.eventGroupID == null) {
            // Do nothing.
        }
        else {

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    // Any file of the group whose name contains ".E." counts as an event file.
                    return filename.startsWith(eventGroupID + ".") && filename.contains(".E.");
                }
            };
            result = listOfCachedFiles(filenameFilter);
        }

        return result;
    }


    private File[] listOfCachedTicketFiles() {
        File[] result = null;

        if (this.eventGroupID == null) {
            // Do nothing.
        }
        else {

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return filename.startsWith(eventGroupID + ".") && filename.contains(".T.");
                }
            };
            result = listOfCachedFiles(filenameFilter);
        }

        return result;
    }


    private File[] listOfCachedFilesForEvent(final String eventID) {
        File[] result = null;

        if (this.eventGroupID == null) {
            // Do nothing.
        }
        else {

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    // The trailing dot keeps out events whose ID only begins with this one.
                    return filename.startsWith(eventGroupID + "." + eventID + ".");
                }
            };

            result = listOfCachedFiles(filenameFilter);
        }
        return result;
    }


    private File cachedEventFileForEvent(final String eventID) {

        File result = null;

        if (this.eventGroupID != null) {

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return filename.startsWith(eventGroupID + "." + eventID + ".E.");
                }
            };

            File[] files = listOfCachedFiles(filenameFilter);
            if (files != null && files.length > 0) {
                // Only one file is used even when several match, and its position depends on the
                // unspecified order of listFiles.
                result = files[0];
            }
        }
        return result;
    }


    private File[] listOfCachedFiles(FilenameFilter filter) {
        File[] result = null;

        if (context == null) {
            Log.e("FNPEventController", "Error loading data from Cache. Missing Application Context.");
            result = null;
        } else {
            // Files are listed in the app's private files directory, and listFiles returns null
            // when the directory can't be read.
            result = context.getFilesDir().listFiles(filter);
        }

        return result;
    }


    // --- Data Storage and Retrieval Methods --- //

    private void writeJSONObjectToCache(JSONObject jsonObject, String filename) {
        try {
            // openFileOutput with MODE_PRIVATE replaces an existing file of the same name, so
            // writing an event again overwrites it.
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(streamWriter);

            bufferedWriter.write(jsonObject.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
            streamWriter.close();
            fileOutputStream.close();
        }
        catch (FileNotFoundException e) {
            Log.e("FNPEventController", "Error writing data to Cache. File not found.");
        }
        catch (IOException e) {
            Log.e("FNPEventController", "Error writing data to Cache. I/O exception.");
        }
    }


    private void writeDataObjectToCache(byte[] data, String filename) {
         try {
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // The byte array is stored as a serialized Java object, which only
            // readDataObjectFromCache can read back.
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);

            try {
                // A failed write is only logged, so the caller can't tell and may leave a partial
                // or empty file.
                outputStream.writeObject(data);
                outputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                Log.e("FNPEventController", "Error writing data to Cache. Could not close stream.");
            }
        }
        catch (FileNotFoundException e) {
            Log.e("FNPEventController", "Error writing data to Cache. Could not open file.");
        }
        catch (IOException e) {
            Log.e("FNPEventController", "Error writing data to Cache. Whatever.");
        }
    }


    private JSONObject readJSONObjectFromCache(String filename) {
        JSONObject result;

        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without their line breaks before parsing.
                sb.append(line);
            }

            bufferedReader.close();
            inputStreamReader.close();
            fileInputStream.close();

            // Any error on the way returns null, which the callers take as a missing file.
            result = new JSONObject(sb.toString());
        }
        catch (FileNotFoundException e) {
            result = null;
            Log.w("FNPEventController", "Error loading data from Cache. File not found.");
        }
        catch (IOException e) {
            result = null;
            Log.e("FNPEventController", "Error loading data from Cache. Whatever.");
        }
        catch (JSONException e) {
            result = null;
            Log.e("FNPEventController", "Error loading Event Data from Cache. JSON parser error.");
        }

        return result;
    }


    private byte[] readDataObjectFromCache(String filename) {
        byte[] result = null;

        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);

            try {
                Object object = inputStream.readObject();
                inputStream.close();
                fileInputStream.close();
                // The cast expects the serialized byte array that writeDataObjectToCache stored.
                result = (byte[]) object;
            } catch (IOException e) {
                Log.e("FNPEventController", "Error loading data from Cache. I/O error.");
            } catch (ClassNotFoundException e) {
                Log.e("FNPEventController", "Error loading data from Cache. I have no idea.");
            }
        }
        catch (FileNotFoundException e) {
            Log.w("FNPEventController", "Error loading data from Cache. File not found.");
        }
        catch (IOException e) {
            Log.e("FNPEventController", "Error loading data from Cache. Whatever.");
        }

        return result;
    }


//  ===================================================================================================
//  Private Async Download Classes
//  ===================================================================================================


    private class DownloadEventListTask extends AsyncTask<String, Void, String> {
        /*
         * This Class is invoked by the EventController when the updateEventCache
         * method is called.
         */

        CacheUpdateHandler cacheUpdateHandler = null;


        /**
         * Runs off the main thread, and its result goes to onPostExecute, which AsyncTask runs on
         * the main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            /*
             * This method downloads the overall list of events from URL.
             */
            String result = null;

            try {

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Waits at most five seconds for the connection, and caching is switched off so
                // the list is fetched fresh each time.
                connection.setConnectTimeout(5000);
                connection.setUseCaches(false);

                StringBuilder responseBuilder = new StringBuilder();
                // Only status codes below 400 are read; for others the result stays null and is
                // reported as a missing list.
                if(connection.getResponseCode() < 400)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    reader.close();
                    connection.disconnect();

                    result = responseBuilder.toString();
                }

            } catch (MalformedURLException e) {
                Log.e("FNPEventController", "Found invalid URL for event list.");
            } catch (IOException e) {
                Log.e("FNPEventController", "Could not open connection to download event list.");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseString) {

            // A failed connection and an error status both end here.
            if (responseString == null) {
                // Could not load event list.
                cacheUpdateHandler.handle(CacheUpdateErrorCode.EventListNotFound);
            }
            else {

                JSONArray eventList;
                try {
                    // The body must be a JSON array of event objects; anything else reports a
                    // parsing failure and stops the update.
                    eventList = new JSONArray(responseString);
                }
                catch (Exception e) {
                    Log.e("FNPEventController", "Error parsing event list JSON. " + e.getMessage());
                    cacheUpdateHandler.handle(CacheUpdateErrorCode.EventListParsingFailed);
                    return;
                }

                // An empty list means the group has no events, so its whole cache is removed.
                if (eventList.length() == 0) {
                    // There are no events corresponding to this Event Group ID
                    // Clear the cache.

                    Log.i("FNPEventController", "Found empty event list. Clearing cache.");
                    clearCacheForCurrentEventGroup();
                    cacheUpdateHandler.handle(CacheUpdateErrorCode.DownloadsFinishedSuccessfully);
                }
                else {

                    Log.i("FNPEventController", "Found event event list with " + String.valueOf(eventList.length()) + " event(s).");
                    for (int i = 0; i < eventList.length(); i++) {

                        JSONObject thisEvent;
                        Long newEventVersion;
                        String eventID;
                        Long eventEndDate;

                        // Version, selector and end date are required; one bad entry stops the
                        // loop, while events already handled stay queued and cached.
                        try {
                            thisEvent = eventList.getJSONObject(i);
                            newEventVersion = thisEvent.getLong(FNPEventDataKeyVersion);
                            eventID = thisEvent.getJSONObject(FNPEventDataKeyEvent).getString(FNPEventDataKeyID);
                            eventEndDate = thisEvent.getJSONObject(FNPEventDataKeyEvent).getLong(FNPEventDataKeyEndDate);
                        } catch (JSONException e) {
                            Log.e("FNPEventController", "Error parsing event list JSON. " + e.getMessage());
                            cacheUpdateHandler.handle(CacheUpdateErrorCode.EventListParsingFailed);
                            return;
                        }

                        // Events that have already ended are neither downloaded nor written.
                        if (eventEndDate > (System.currentTimeMillis() / 1000)) {

                            Long oldEventVersion = versionOfCachedEventFile(eventID);

                            // A cached version 3 against a listed version 4 downloads again, while
                            // an equal or higher cached version skips the event.
                            if (oldEventVersion < newEventVersion) {
                                // This is a new or updated event. Go for it!

                                if (oldEventVersion > 0) {
                                    Log.i("FNPEventController", "Updated version found for event.");
                                    // The old event's files, tickets included, are removed before
                                    // new data arrives, so old and new items don't mix.
                                    clearCachedDataForEvent(eventID);
                                }

                                // Data downloads are queued before the event file is written; an
                                // item download that fails later removes it again.
                                downloadDataForEvent(thisEvent, eventID, cacheUpdateHandler);
                                writeEventToCache(thisEvent);
                            } else {
                                Log.i("FNPEventController", "Skipping event " + eventID + ". Data already cached.");
                            }
                        } else {
                            Log.i("FNPEventController", "Event " + eventID + " ignored. End date lies in the past.");
                        }
                    }

                    // Reports success here only when nothing was queued or every download has
                    // already finished; otherwise the last data task reports.
                    if (pendingDownloads == 0) {
                        cacheUpdateHandler.handle(CacheUpdateErrorCode.DownloadsFinishedSuccessfully);
                    }
                }

            }
        }
    }


    private class DownloadEventDataTask extends AsyncTask<String, Void, String> {
        /*
         * This class handles the download and storage of event data. It
         * expects to receive all the information about which data object
         * to load as parameters passed directly to the object.
         */

        String eventID = null;
        /**
         * Set by downloadDataForEvent before execute and used to build the cache file name once
         * the bytes arrive.
         */
        EvmerelClientMode mode = EvmerelClientMode.Undefined;
        FNPEventDataObject segment = FNPEventDataObject.Undefined;
        Integer itemIndex = -1;
        CacheUpdateHandler downloadHandler = null;


        @Override
        protected String doInBackground(String... urlStrings) {
            /* Download event data from URL. */

            String result = null;

            try {

                URL url = new URL(urlStrings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setUseCaches(false);

                // As with the event list, only status codes below 400 are read; any other status
                // fails this item.
                if(connection.getResponseCode() < 400) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];

                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }

                    inputStream.close();
                    byteBuffer.close();
                    connection.disconnect();

                    byte[] downloadData = byteBuffer.toByteArray();
                    // purge drops the context; an item that can no longer be cached counts as failed.
                    if (context == null) return null;
                    // The file is written on the background thread, before onPostExecute runs.
                    writeDataToCache(downloadData, eventID, segment, mode, itemIndex);
                    Log.e("FNPEventController", "Data downloaded for event " + eventID);
                    // Any non-null result means success; null marks a failure in onPostExecute.
                    result = "OK";
                }
                else {
                    Log.e("FNPEventController", "Error downloading event data.");
                }
            } catch (MalformedURLException e) {
                Log.e("FNPEventController", "Found invalid URL for event data.");
            } catch (IOException e) {
                Log.e("FNPEventController", "Could not open connection to download event data.");
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread, where the count is also raised, for every task whether it
            // succeeded or failed.
            pendingDownloads -= 1;

            if (result == null) {
                // The event's files go with the failed item, so the next update fetches it again.
                clearCachedDataForEvent(eventID);
                // Every failed item calls the handler, so one update can report DataDownloadFailed
                // several times.
                downloadHandler.handle(CacheUpdateErrorCode.DataDownloadFailed);
            }
            else if (pendingDownloads == 0){
                // Success is reported only by the task that brings the count to zero after a
                // successful download.
                downloadHandler.handle(CacheUpdateErrorCode.DownloadsFinishedSuccessfully);
            }
        }
    }


//  ===================================================================================================
//  Private Live Controller Interface
//  ===================================================================================================


    public enum EvmerelClientMode {
        /**
         * Mode names used by setClientMode, the JSON list keys and the cache file letters;
         * Undefined stands for data shared by all modes.
         */
        Undefined,
        Audio,
        Network,
        Manual,
    }


//  ===================================================================================================
//  PropertyChangeSupport
//  ===================================================================================================
	/*
	 * NOTE: It is important to publish state changes using the main
	 *       queue.
	 */

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    protected void setState(final EvmerelState newState) {
        final EvmerelState oldState = this.state;
        // The field changes at once, so getState returns the new state before listeners are told.
        this.state = newState;

        // Listeners are notified on the main thread whatever thread called setState, and they get
        // the old and new values recorded at this point.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // PropertyChangeSupport fires nothing when the old and new values are equal, so
                // setting the same state again notifies no one.
                changes.firePropertyChange("state", oldState, newState);
            }
        });

        Log.i("FNPEventController", "New State:  " + newState.toString());
    }
    public EvmerelState getState() {
        return this.state;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // Only "state" changes coming from the live controller are handled.
        switch (event.getPropertyName()) {
            case "state":
                EvmerelState newState = (EvmerelState) event.getNewValue();
                // An unsupported state is dropped without changing anything here, so the
                // controller's previous state stays published.
                if (! supportedStates.contains(newState)) {
                    // Ignore state changes that go into unsupported states.
                    break;
                }

                // this.state is still the previous state, so the ticket survives only within the
                // Fanbingo state or when the ticket cache is enabled.
                if (! enableTicketCache && ! (this.state == EvmerelState.Fanbingo)) {
                    activeFanbingoTicket = null;
                    activeFanbingoWinner = false;
                }

                // resetMoment runs before each state is handled, so the native moment starts fresh
                // for the new state.
                FNPAnalyticsController analytics = new FNPAnalyticsController(context);
                resetMoment();
                switch (newState) {
                    case Lightshow:
                        int lightshowDataIndex;

                        // --- *** Process New Multisector Change *** ---
                        if (this.activeEventContainsMultisectorMapping() && lightshowSector > -1) {
                            // With a multisector mapping, the chosen sector picks the data file
                            // instead of the controller's index; sector 2 loads the Lightshow file
                            // with index 2 for the current mode.
                            lightshowDataIndex = this.lightshowSector;
                        } else {
                            lightshowDataIndex = liveController.getLightshowDataIndex();
                        }

                        // The data is reloaded only when the index changes, and an index of -1
                        // keeps whatever is already loaded.
                        if (lightshowDataIndex != activeLightshowDataIndex && lightshowDataIndex > -1) {
                            byte[] lightshowData = getActiveEventData(FNPEventDataObject.Lightshow, lightshowDataIndex);
                            // Missing data publishes Listening instead, and the break leaves the
                            // switch before Lightshow is published.
                            if (lightshowData == null) {
                                Log.e("FNPEventController", "Error loading Lightshow Data.");
                                activeLightshowDataIndex = -1;
                                activeFanbingoDataIndex = -1;
                                setState(EvmerelState.Listening);
                                break;
                            }
                            // The native handler gets the whole data file, and the fanbingo index
                            // is cleared because only one segment can be loaded.
                            this.initEventHandlerWithData(lightshowData, lightshowData.length);
                            activeLightshowDataIndex = lightshowDataIndex;
                            activeFanbingoDataIndex = -1;
                        }
                        analytics.trackEvent(EvmerelAnalyticsEvent.LightshowStarted, null, null);
                        // Published even when the index did not change, so listeners hear about
                        // every accepted Lightshow change.
                        setState(EvmerelState.Lightshow);
                        break;

                    case Live:
                        // --- *** Process New Multisector Change *** ---
                        int liveLightshowDataIndex;
                        // Follows the Lightshow rules for the sector and the data, but reports and
                        // publishes Live.
                        if (this.activeEventContainsMultisectorMapping() && lightshowSector > -1) {
                            liveLightshowDataIndex = this.lightshowSector;
                        } else {
                            liveLightshowDataIndex = liveController.getLightshowDataIndex();
                        }

                        if (liveLightshowDataIndex != activeLightshowDataIndex && liveLightshowDataIndex > -1) {
                            byte[] lightshowData = getActiveEventData(FNPEventDataObject.Lightshow, liveLightshowDataIndex);
                            if (lightshowData == null) {
                                Log.e("FNPEventController", "Error loading Live Data.");
                                activeLightshowDataIndex = -1;
                                activeFanbingoDataIndex = -1;
                                setState(EvmerelState.Listening);
                                break;
                            }
                            this.initEventHandlerWithData(lightshowData, lightshowData.length);
                            activeLightshowDataIndex = liveLightshowDataIndex;
                            activeFanbingoDataIndex = -1;
                        }
                        analytics.trackEvent(EvmerelAnalyticsEvent.LiveModeStarted, null, null);
                        setState(EvmerelState.Live);
                        break;

                    case Fanbingo:
                        int fanbingoDataIndex = liveController.getFanbingoDataIndex();
                        // A new fanbingo index loads its data file and then checks that the event
                        // JSON has an entry for it; an index of 3 loads the Fanbingo file with
                        // index 3 for the current mode.
                        if (fanbingoDataIndex != activeFanbingoDataIndex && fanbingoDataIndex > -1) {

                            byte[] fanbingoData = getActiveEventData(FNPEventDataObject.Fanbingo, fanbingoDataIndex);
                            if (fanbingoData == null) {
                                // Fail
                                Log.e("FNPEventController", "Fanbingo data index invalid.");
                                // The native handler is freed here, unlike in the lightshow
                                // failure paths.
                                this.freeEventHandler();
                                activeLightshowDataIndex = -1;
                                activeFanbingoDataIndex = -1;
                                setState(EvmerelState.Listening);
                                break;
                            }

                            this.initEventHandlerWithData(fanbingoData, fanbingoData.length);
                            activeLightshowDataIndex = -1;
                            activeFanbingoDataIndex = fanbingoDataIndex;

                            JSONObject activeFanbingoSegment = this.getActiveEventFanbingo();
                            // A data file without a matching JSON entry also falls back to
                            // Listening.
                            if (activeFanbingoSegment == null) {
                                Log.e("FNPEventController", "Fanbingo data index invalid.");
                                activeLightshowDataIndex = -1;
                                activeFanbingoDataIndex = -1;
                                setState(EvmerelState.Listening);
                                break;
                            }
                            try {
                                // A missing "picking_duration" also falls back to Listening before
                                // any ticket work starts.
                                activeFanbingoPickingDuration = (float) getActiveEventFanbingo().getDouble(FNPEventDataKeyPickingTime);
                            } catch (JSONException e) {
                                Log.e("FNPEventController", "Error parsing Fanbingo Data.");
                                activeLightshowDataIndex = -1;
                                activeFanbingoDataIndex = -1;
                                setState(EvmerelState.Listening);
                                break;
                            }

                            // A new fanbingo starts with no ticket and no win, so the ticket
                            // section below fetches one.
                            activeFanbingoTicket = null;
                            activeFanbingoWinner = false;

                            analytics.trackEvent(EvmerelAnalyticsEvent.FanbingoStarted, null, null);
                        }

                        // --- Reset ticket cache when the fanbingo reaches phase 6. --- //
                        if (liveController.getFanbingoPhase() == 6 && activeFanbingoDataIndex > -1) {
                            // Controller phase 6 deletes the stored ticket files for this event;
                            // the ticket already held in memory is kept.
                            clearTicketFromCache(this.getActiveEventID(), this.activeFanbingoDataIndex);
                        }

                        // --- ^^^^^^^^^^ Beginning of Ticket Section  ^^^^^^^^^^ --- //

                        if (activeFanbingoTicket == null && activeFanbingoDataIndex > -1) {

                            // When the ticket cache is enabled, a stored ticket is used instead of
                            // a new request.
                            JSONObject ticket = loadTicketFromCache(this.getActiveEventID(), this.activeFanbingoDataIndex);
                            if (ticket != null) {
                                // Process the ticket from cache
                                activeFanbingoTicket = ticket;
                                try {
                                    // A ticket without "data.is_winner" keeps the previous winner
                                    // flag.
                                    activeFanbingoWinner = ticket.getJSONObject("data").getBoolean("is_winner");
                                } catch (JSONException e) {
                                    Log.i("FNPEventController", "Error parsing ticket.");
                                }

                                Log.i("FNPEventController", "Did load ticket from offline storage.");
                            }
                            else {

                                fanbingoController = FNPFanbingoController.sharedInstance();
                                // Only one request at a time; the flag is cleared in the handler
                                // whether or not a ticket came back, so a later Fanbingo change
                                // can try again.
                                if (! this.ticketRequestPending) {
                                    String fanbingoToken;
                                    try {
                                        fanbingoToken = getActiveEventFanbingo().getString(FNPEventDataKeyToken);


                                        Integer delay = getActiveEventFanbingo().getInt(FNPEventDataKeyDelay);
                                        // The request waits a random whole number of milliseconds
                                        // below the entry's "ticket_delay" in seconds: a delay of
                                        // 3 draws from 0 to 2999 ms, such as 1.234 seconds, and 0
                                        // gives no delay.
                                        Float delaySeconds = (delay > 0) ? new Random().nextInt(delay * 1000) / 1000.0f : 0.0f;


                                        Log.i("FNPFanbingoController", "Requesting Fanbingo Ticket.");


                                        // Controller phases 4 and 5 send the request without any
                                        // delay.
                                        if (liveController.getFanbingoPhase() == 4 || liveController.getFanbingoPhase() == 5) {
                                            delaySeconds = 0.0f;
                                        }

                                        // Set before the request is made so that a state change
                                        // arriving while it is in flight finds it set.
                                        this.ticketRequestPending = true;
                                        fanbingoController.requestTicket(fanbingoToken, delaySeconds, new FNPFanbingoController.TicketRequestHandler() {
                                            @Override
                                            public void handle(JSONObject ticket) {
                                                if (ticket != null) {
                                                    if (enableTicketCache) {
                                                        // The ticket is stored under the fanbingo index that
                                                        // is active when the answer arrives.
                                                        writeTicketToCache(ticket, getActiveEventID(), activeFanbingoDataIndex);
                                                    }
                                                    activeFanbingoTicket = ticket;
                                                    try {
                                                        activeFanbingoWinner = ticket.getJSONObject("data").getBoolean("is_winner");
                                                    } catch (JSONException e) {
                                                        Log.i("FNPEventController", "Error parsing ticket.");
                                                    }
                                                    try {
                                                        String winnerLink = ticket.getJSONObject("data").getString("winner_url");
                                                        // The winner link reaches the native engine only
                                                        // when it is at most 256 characters long.
                                                        if (winnerLink != null && winnerLink.length() <= 256) {
                                                            updateFanbingoWinnerLink(winnerLink);
                                                        }
                                                    } catch (JSONException e) {
                                                        Log.i("FNPEventController", "Error parsing ticket.");
                                                    }
                                                }
                                                ticketRequestPending = false;
                                            }
                                        });

                                    } catch (JSONException e) {
                                        Log.e("FNPEventController", "Error parsing active Fanbingo data.");
                                    }
                                }
                            }
                        }

                        // --- ^^^^^^^^^^ End of Ticket Section ^^^^^^^^^^ --- //

                        setState(EvmerelState.Fanbingo);
                        // Fanbingo is published even when the data had already been loaded or no
                        // ticket could be requested.
                        break;

                    case Reset:
                        activeFanbingoDataIndex = -1;
                        activeLightshowDataIndex = -1;
                        activeFanbingoTicket = null;
                        activeFanbingoWinner = false;
                        // Reset also deletes every stored ticket of the group, so earlier results
                        // can't be restored afterwards.
                        clearAllTicketsFromCache();
                        setState(EvmerelState.Reset);
                        break;

                    default:
                        // Any other supported state, such as Listening, drops the loaded indices
                        // and the ticket and is published as it is.
                        activeFanbingoDataIndex = -1;
                        activeLightshowDataIndex = -1;
                        activeFanbingoTicket = null;
                        activeFanbingoWinner = false;
                        setState(newState);
                        break;
                }

                // Logs the state held at this point; a fallback to Listening shows up here as
                // well.
                Log.i("FNPEventController", "New State: " + this.state.toString());
                break;

            default:
                break;
        }
    }


}
