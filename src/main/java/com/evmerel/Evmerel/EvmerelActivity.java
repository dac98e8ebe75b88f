/*
 * Runs a fullscreen event Activity: it reads its options from the launching Intent, sets up the
 * shared FNPEventController, picks the screen to show and starts or stops the live controller's
 * listening. setupEventController is the central chain of checks, and each screen that waits on
 * the user or on a download calls it again once its step is done. That covers a cache update, a
 * permission grant, a sector pick, an age entry or the end of a countdown. showScreen swaps
 * layouts, applies the shared appearance and wires buttons, while propertyChange maps state and
 * start date changes from the live controllers onto screens. onPause sets eventController to null,
 * and the cache handlers, countdown runnables and demo runnables check that null to drop work that
 * arrives after pausing. Persistent values (last cache update, user age, last sector, recording
 * flag) share one private SharedPreferences file.
 */
package com.evmerel.Evmerel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerel.Evmerel.FNPEventController.CacheUpdateErrorCode;
import com.evmerel.Evmerel.FNPEventController.CacheUpdateHandler;
import com.evmerel.Evmerel.FNPLiveController.EvmerelState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EvmerelActivity extends Activity implements PropertyChangeListener
{

    /**
     * Screens that showScreen can build. The declaration order is also the order in which
     * demoAllScreens shows them, one every five seconds.
     */
    private enum EvmerelScreen
    {
        SoundlessCountdown,
        EventCountdown,
        Event,
        EventUpdateInfo,
        SoundlessUpdateInfo,
        UpdateFailure,
        EventFailure,
        RecordingPermission,
        LocationPermission,
        MultisectorSelect,
        AgeVerification,
    }

    //-----------------------------------------------------------------------------------------
    //
    //  ACCESS OPTIONS
    //
    //-----------------------------------------------------------------------------------------

    public static final String EvmerelActivityIntentKeyAppSelector = "appSelector";
    /**
     * Intent extra keys. onCreate finishes the Activity unless appSelector is a non-empty string.
     * setupEventController finishes it unless eventFileID is a nonzero int or eventGroupSelector
     * is a string.
     */
    public static final String EvmerelActivityIntentKeyEventGroupSelector = "eventGroupSelector";
    /**
     * Boolean; when true, every resume clears the cached data of the named event group before any
     * setup runs.
     */
    public static final String EvmerelActivityIntentKeyClearCacheOnStartup = "clearCache";
    /**
     * Boolean; when true, setupEventController forces one cache update. refreshCache then sets it
     * to false in intentExtras, so later passes of the same Activity skip it.
     */
    public static final String EvmerelActivityIntentKeyRefreshCacheOnStartup = "refreshCache";
    /**
     * Int resource ID of a local event file; the default 0 means no file, and the group selector
     * is used instead.
     */
    public static final String EvmerelActivityIntentKeyEventFileID = "eventFileID";
    /**
     * Serializable EvmerelClientMode; when absent, the controller is set to Audio, but the
     * clientMode field stays null.
     */
    public static final String EvmerelActivityIntentKeyClientMode = "clientMode";

    /**
     * This key and the four below are copied as strings into the user information map, with "" for
     * a missing value. The sector string is also looked up in the event's multisector mapping.
     */
    public static final String EvmerelActivityIntentKeyUsername = "username";
    public static final String EvmerelActivityIntentKeyCoordinates = "coordinates";
    public static final String EvmerelActivityIntentKeySector = "sector";
    public static final String EvmerelActivityIntentKeyRow = "row";
    public static final String EvmerelActivityIntentKeySeat = "seat";

    /**
     * Serializable EnumSet of EvmerelState; a null or empty set makes setupEventController finish
     * the Activity.
     */
    public static final String EvmerelActivityIntentKeySupportedStates = "supportedStates";
    /**
     * Boolean; when true, onResume runs demoAllScreens instead of loading any event data.
     */
    public static final String EvmerelActivityIntentKeyDemoMode = "demoMode";
    /**
     * Boolean; when false or absent, setupEventController clears every cached ticket on each pass.
     */
    public static final String EvmerelActivityIntentKeyEnableTicketCache = "enableTicketCache";
    public static final String EvmerelActivityIntentKeyEnableBLESyncing = "useBLESycning";
    
    /**
     * Boolean; when true, the close button is made invisible on each screen that showScreen
     * builds.
     */
    public static final String EvmerelActivityIntentKeyHideCloseButton = "hideCloseButton";

    /**
     * Name of the private SharedPreferences file that holds every persisted value read or written
     * in this class.
     */
    static final String EvmerelSharedPreferences = "com.evmerel.Evmerel";
    static final String EvmerelSharedPreferencesKeyDebugServerPath = "debugServerPath";
    static final String EvmerelSharedPreferencesKeyDisableTracking = "disableTracking";
    /**
     * Seconds since the epoch of the last cache update this class accepted; the default 0 means
     * never, and needsCacheUpdate compares it against two hours.
     */
    static final String EvmerelSharedPreferencesKeyLastEventCacheUpdate = "lastEventCacheUpdate";
    static final String EvmerelSharedPreferencesKeyLastLatitude = "lastLatitude";
    static final String EvmerelSharedPreferencesKeyLastLocationUpdate = "lastLocationUpdate";
    static final String EvmerelSharedPreferencesKeyLastLongitude = "lastLongitude";
    /**
     * Picker list position, including the leading padding rows, of the last confirmed sector; it
     * is used to scroll the picker back to that choice.
     */
    static final String EvmerelSharedPreferencesKeyLastSelectedSector = "lastSelectedSector";
    /**
     * Used below Android 6.0, where no runtime check exists; it is set once the user taps the
     * microphone button and then stands in for a granted permission.
     */
    static final String EvmerelSharedPreferencesKeyRequestedRecordingPermission = "hasRequestedRecordingPermission";
    static final String EvmerelSharedPreferencesKeyUUID = "uuid";
    /**
     * Age from the last accepted birthday entry; the default 0 makes any event with a positive
     * minimum age show the age screen.
     */
    static final String EvmerelSharedPreferencesKeyUserAge = "userAge";
    /**
     * Milliseconds from the date picker, stored together with the computed age.
     */
    static final String EvmerelSharedPreferencesKeyUserBirthday = "userBirthday";

    //-----------------------------------------------------------------------------------------
    //
    //  LIFECYCLE
    //
    //-----------------------------------------------------------------------------------------

    protected Bundle intentExtras;
    /**
     * True while an updateEventCache request started here is pending. setupEventController returns
     * early while it is set, so a resume during a download does not start a second one.
     */
    private boolean updateInProgress;

    /**
     * Set only by demoAllScreens; countdown and event screens then show "Demo Mode" as their title
     * and start no countdown timer.
     */
    private boolean demoMode = false;

    /**
     * Screen last built by showScreen; asking for the same screen again returns at once, so
     * repeated state callbacks do not rebuild the layout or its listeners.
     */
    private EvmerelScreen currentScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Read all options from the Intent.
        intentExtras = this.getIntent().getExtras();

        //Require AppID
        String appIdentifier = intentExtras != null ? intentExtras.getString(EvmerelActivityIntentKeyAppSelector) : null;
        // Reads as null both when the Intent has no extras and when the key is missing. The
        // Activity is finished before any controller is taken, and onResume then stops at its
        // isFinishing check.
        if(appIdentifier == null || appIdentifier.length() == 0)
        {
            Log.e("EvmerelActivity", "'appSelector' must be set in the Intent when starting EvmerelActivity.");
            this.finish();
            return;
        }

        //Load Event Controller.
        this.eventController = FNPEventController.sharedInstance();
        this.analyticsController = new FNPAnalyticsController(this.getApplicationContext());

        // Shared colours and fonts that every screen reads from while it is being built in
        // showScreen.
        this.appearance = FNPAppearanceController.sharedInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause drops the controller, so it is taken again on every resume.
        this.eventController = FNPEventController.sharedInstance();
        // An Activity that is already finishing, for example after the appSelector check failed,
        // skips all screen and controller setup.
        if(this.isFinishing()) return;

        //Hide UI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // Below API 16 only the window fullscreen flag is available, which hides the status
            // bar but not the navigation bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // IMMERSIVE lets the user swipe the hidden bars back in without the flags being
            // dropped at the first touch.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Applied on every resume, so the bars are hidden again when the Activity returns to
            // the foreground.
            decorView.setSystemUiVisibility(uiOptions);
        }

        //Keep screen on while in the Evmerel view.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Reset Event Group Cache
        if(intentExtras.getBoolean(EvmerelActivityIntentKeyClearCacheOnStartup, false) == true)
        {
            // The context has to be set before the clear call. The group ID is set only for the
            // clear and is reset to null afterwards, and setupEventController sets it again from
            // the Intent.
            eventController.context = this.getApplicationContext();
            eventController.setEventGroupID(intentExtras.getString(EvmerelActivityIntentKeyEventGroupSelector));

            eventController.clearCacheForCurrentEventGroup();

            eventController.setEventGroupID(null);
        }

        //Run the demo, or show the update screen while loading the Event
        if(intentExtras.getBoolean(EvmerelActivityIntentKeyDemoMode, false) == true)
        {
            // Demo mode never reaches setupEventController, so no event data is loaded and no
            // listening starts.
            this.demoAllScreens();
        }
        else
        {
            // The waiting screen shows first. setupEventController replaces it with the screen its
            // checks pick, or leaves it up while a cache update runs.
            this.showScreen(EvmerelScreen.EventUpdateInfo);

            //Setup Live Controller.
            this.setupEventController();
        }
    }

    /**
     * Undoes all setup so that the next onResume builds everything again from the Intent.
     */
    @Override
    protected void onPause()
    {
        //Allow screen to turn off while the EvmerelActivity is shut down.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Stop Live Controller.
        if(this.isListening)
        {
            // Runs only after startListening, whose isListening flag records that listeners were
            // registered.
            this.stopListening();
        }

        //Reset active Event Controller.
        this.eventController.resetMoment();
        // The sector is reset to -1 along with the multisector key and value, and -1 is the value
        // setupEventController reads as "no sector chosen". After a resume the Intent mapping or
        // the picker decides the sector again.
        this.eventController.multisectorKey = "";
        this.eventController.multisectorValue = -1;
        this.eventController.setLightshowSector(-1);
        this.analyticsController = null;

        this.eventController.purge();
        // Setting this field to null is the signal that the pending cache handlers, countdown
        // runnables and demo runnables check to drop their work.
        this.eventController = null;

        super.onPause();
    }

    private FNPAnalyticsController analyticsController;

    /**
     * handleMenuButton routes the close button here. The platform's default first pops a fragment
     * back stack entry, such as a web view, and otherwise finishes the Activity.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * States enabled by the caller; propertyChange uses them to decide whether the event view is
     * covered by the overlay.
     */
    private EnumSet<EvmerelState> supportedStates;

    /**
     * Raw value from the Intent, possibly null. needsRecordingPermission, stopListening,
     * startListening and the event screen text read this field, not the Audio default given to the
     * controller.
     */
    private FNPEventController.EvmerelClientMode clientMode;

    /**
     * Walks an ordered chain of checks and stops at the first one that needs a screen. The order
     * is supported states, local file, group ID, pending update, stale cache, refresh, client
     * mode, recording permission, ticket cache, active event, countdown, minimum age and
     * multisector. Only when all of them pass does it show the event screen and start listening.
     * Every early stop leaves a screen whose action calls this method again later.
     */
    private void setupEventController()
    {
        //Setting up the Event in full.
        this.eventController = FNPEventController.sharedInstance();
        // The controller needs the application context before the other calls below use it.
        this.eventController.context = this.getApplicationContext();
        this.eventController.setAppIdentifier(intentExtras.getString(EvmerelActivityIntentKeyAppSelector));
        // Capacity five matches the five entries; each missing extra becomes an empty string, not
        // null.
        HashMap<String, String> userInformation = new HashMap<>(5);
        userInformation.put("username", intentExtras.getString(EvmerelActivityIntentKeyUsername, ""));
        userInformation.put("coordinates", intentExtras.getString(EvmerelActivityIntentKeyCoordinates, ""));
        userInformation.put("sector", intentExtras.getString(EvmerelActivityIntentKeySector, ""));
        userInformation.put("row", intentExtras.getString(EvmerelActivityIntentKeyRow, ""));
        userInformation.put("seat", intentExtras.getString(EvmerelActivityIntentKeySeat, ""));
        this.eventController.setUserInformation(userInformation);

        //Check which Liveframework states are supported.
        supportedStates = (EnumSet<EvmerelState>) intentExtras.getSerializable(EvmerelActivityIntentKeySupportedStates);
        if(supportedStates == null || supportedStates.isEmpty())
        {
            Log.e("EvmerelActivity", "At least one of Lightshow, Fanbingo, Live Mode needs to be enabled.");
            // finish does not end this call, so the return is needed to stop the rest of the
            // setup.
            finish();
            return;
        }
        this.eventController.setSupportedStates(supportedStates);

        /**
         * SPECIAL MODE: LOCAL FILE
         * The Lightshow is loaded from a local file whose ID is provided via the
         * EvmerelActivity's Intent.
         */
        int eventFileID = intentExtras.getInt(EvmerelActivityIntentKeyEventFileID, 0);
        if(eventFileID != 0)
        {
            // Local file mode loads the lightshow directly and skips the group ID, cache, event,
            // countdown, age and sector checks below.
            boolean success = this.eventController.createLightshowEventWithDataFromFile(eventFileID);
            if(success == false)
            {
                Log.e("EvmerelActivity", "Error loading Ligthshow from local file.");
                this.finish();
                return;
            }
            
            // The controller is put in Audio mode, but needsRecordingPermission reads the
            // clientMode field, which this branch does not set.
            this.eventController.setClientMode(FNPEventController.EvmerelClientMode.Audio);
            // Without the permission the microphone screen is shown. A grant restarts the Activity
            // through onRequestPermissionsResult, which runs this branch again.
            if(this.needsRecordingPermission() == true && this.hasRecordingPermission() == false)
            {
                this.showScreen(EvmerelScreen.RecordingPermission);
                return;
            }
            else
            {
                this.showScreen(EvmerelScreen.Event);
                this.startListening();
                return;
            }
        }

        // Checked only when no local file was given; without a group there is nothing to load.
        String eventGroupID = intentExtras.getString(EvmerelActivityIntentKeyEventGroupSelector, null);
        if(eventGroupID == null)
        {
            Log.e("EvmerelActivity", "'eventFileID' or 'eventGroupSelector' must be set in the Intent when starting EvmerelActivity.");
            this.finish();
            return;
        }

        // An earlier pass started a cache update whose handler will call this method again.
        // Returning here avoids a second, overlapping request.
        if(this.updateInProgress) return;

        // The group ID has to be set before needsCacheUpdate and the cache calls below, which work
        // on the current group.
        this.eventController.setEventGroupID(eventGroupID);

        /**
         * SPECIAL MODE: MANAGED DOWNLOADS
         * The Event data cache is updated when it has never been updated or the last update is
         * more than two hours old.
         */
        if(this.needsCacheUpdate() == true)
        {
            Log.i("EvmerelActivity", "Updating Event Cache.");
            // The update handler stores the new time and calls this method again, which then
            // passes the cache check.
            this.updateCache();
            return;
        }

        /**
         * SPECIAL MODE: REFRESH
         * If the "refreshCache" Intent option is set, the Event data cache is updated once and
         * the Event is set up again afterwards, whether the update succeeded or not.
         */
        if(intentExtras.getBoolean(EvmerelActivity.EvmerelActivityIntentKeyRefreshCacheOnStartup, false) == true)
        {
            Log.i("EvmerelActivity", "Refreshing Event Cache.");
            // The refresh handler clears the refreshCache extra before it calls this method again,
            // which stops the branch from looping.
            this.refreshCache();
            return;
        }

        //Client mode, defaulting to Audio.
        this.clientMode = (FNPEventController.EvmerelClientMode) intentExtras.getSerializable(EvmerelActivityIntentKeyClientMode);
        // A missing extra gives the controller Audio mode. The clientMode field keeps the raw
        // null, which the checks below treat as "not Network".
        this.eventController.setClientMode(clientMode != null ? clientMode : FNPEventController.EvmerelClientMode.Audio);

        // Network mode never asks for the microphone; any other mode, including a null field,
        // needs the permission first.
        if(this.needsRecordingPermission() == true && this.hasRecordingPermission() == false)
        {
            this.showScreen(EvmerelScreen.RecordingPermission);
            return;
        }

        this.eventController.enableTicketCache = intentExtras.getBoolean(EvmerelActivity.EvmerelActivityIntentKeyEnableTicketCache, false);
        if(this.eventController.enableTicketCache == false)
        {
            // With the ticket cache off, tickets left by an earlier run are removed on each pass.
            this.eventController.clearAllTicketsFromCache();
        }

        // No usable event in the cached data. The failure screen's button downloads again and
        // calls this method once it succeeds.
        if(this.eventController.getActiveEventID() == null)
        {
            this.showScreen(EvmerelScreen.EventFailure);
            return;
        }

        // The audio controller listens on the low band when the event asks for the alternate band,
        // and on the default band otherwise.
        FNPAudioLiveController.sharedInstance().band = (this.eventController.activeEventUsesAlternateFrequencyBand() ? FNPAudioLiveController.FNPFrequencyBand.Low : FNPAudioLiveController.FNPFrequencyBand.Default);

        // Start date and current time are both in seconds. For example, an event starting in 10000
        // s with a 3600 s countdown gives 10000 > 3600, so the countdown screen is shown. Its
        // timer calls this method again once the remaining time is 3600 s or less.
        Long startInterval = this.eventController.getActiveEventStartDate() - (System.currentTimeMillis() / 1000);
        if(startInterval > this.eventController.getActiveEventCountdown())
        {
            this.showScreen(EvmerelScreen.EventCountdown);
            return;
        }

        // A minimum age of 0 or below skips the age check entirely.
        if(this.eventController.getActiveEventMinimumAge() > 0)
        {
            SharedPreferences settings = this.getApplicationContext().getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
            int userAge = settings.getInt(EvmerelSharedPreferencesKeyUserAge, 0);
            // With a minimum age of 18, a stored age of 17, or the default 0, shows the age
            // screen. submitAgeSelection stores a new age and calls this method again.
            if(userAge < this.eventController.getActiveEventMinimumAge())
            {
                this.showScreen(EvmerelScreen.AgeVerification);
                return;
            }
        }

        //Explicit Multisector support.
        if(this.eventController.activeEventContainsMultisectorMapping())
        {
            // The sector name the caller passed, if any, is tried against the event's mapping
            // before falling back to the picker.
            String externalSector = intentExtras.getString(EvmerelActivityIntentKeySector, null);
            if(externalSector != null)
            {
                try
                {
                    // Maps the sector name from the Intent to a lightshow sector. If the name is
                    // unknown, the sector stays at -1 and the picker is shown. The name is sent with
                    // tickets.
                    this.eventController.setLightshowSector(this.eventController.getActiveEventMultisectorMapping().getInt(externalSector));
                    // Reached only when getInt found the name; on a JSONException neither the
                    // sector nor the key is changed.
                    this.eventController.multisectorKey = externalSector;
                }
                catch(JSONException whatever) { }
            }

            // -1 is the value onPause resets the sector to. If neither the Intent nor an earlier
            // pick set a sector, the picker is shown, and submitMultisectorSelection calls this
            // method again.
            if(this.eventController.getLightshowSector() == -1)
            {
                this.showScreen(EvmerelScreen.MultisectorSelect);
                return;
            }
        }

        // Network mode waits on a screen until the network controller reports a start date through
        // propertyChange, and every other mode shows the event view at once.
        if(clientMode == FNPEventController.EvmerelClientMode.Network)
        {
            this.showScreen(EvmerelScreen.SoundlessUpdateInfo);
        }
        else
        {
            this.showScreen(EvmerelScreen.Event);
        }

        //Start Live Controller.
        this.startListening();
    }

    /**
     * True for every mode except Network, including when no mode was passed in the Intent.
     */
    private boolean needsRecordingPermission()
    {
        return (this.clientMode != FNPEventController.EvmerelClientMode.Network);
    }

    /**
     * On API 23 and above the runtime permission is checked. Below that, permissions are granted
     * at install, so the stored flag only records that the user went through the microphone
     * screen.
     */
    private boolean hasRecordingPermission()
    {
        boolean hasRecordingPermission = false;

        // SDK_INT above LOLLIPOP_MR1 means API 23 or newer, where checkSelfPermission and runtime
        // grants exist.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if(this.getApplicationContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                hasRecordingPermission = true;
            }
        }
        else
        {
            SharedPreferences settings = getApplicationContext().getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
            hasRecordingPermission = settings.getBoolean(EvmerelSharedPreferencesKeyRequestedRecordingPermission, false);
        }

        return hasRecordingPermission;
    }

    /**
     * True when the cache was never stamped or the last stamp is more than two hours old.
     */
    private boolean needsCacheUpdate()
    {
        Context context = this.getApplicationContext();

        SharedPreferences settings = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
        long lastCacheUpdate = settings.getLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, 0);

        // The window is 2 * 60 * 60 = 7200 s. For example, a stamp at 1000000 and a current time
        // of 1007201 give 7201 > 7200, so an update runs, while exactly 7200 does not.
        return (lastCacheUpdate == 0 || (((System.currentTimeMillis() / 1000) - lastCacheUpdate) > (2 * 60 * 60)));
    }

    /**
     * Starts an asynchronous cache download. The handler stamps the time where the result allows,
     * clears updateInProgress and either shows a failure screen or calls setupEventController
     * again.
     */
    private void updateCache()
    {
        this.updateInProgress = true;
        this.eventController.updateEventCache(new CacheUpdateHandler()
        {
            @Override
            public void handle(CacheUpdateErrorCode errorCode)
            {
                // onPause sets eventController to null. A callback that arrives after the Activity
                // has paused is ignored, and the next resume starts the update again.
                if(EvmerelActivity.this.eventController == null)
                {
                    // Cleared even when the result is dropped, so setupEventController on the next
                    // resume is not blocked by the pending check.
                    EvmerelActivity.this.updateInProgress = false;
                    return;
                }

                Context context = EvmerelActivity.this.getApplicationContext();
                SharedPreferences settings = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                switch (errorCode)
                {
                    case DownloadsFinishedSuccessfully:
                        // Stored in seconds, the same unit needsCacheUpdate compares against.
                        editor.putLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, System.currentTimeMillis() / 1000);
                        editor.apply();

                        //Check if newly downloaded files actually contain Event data.
                        EvmerelActivity.this.updateInProgress = false;
                        // A download can succeed and still contain no active event, which is shown
                        // as an event failure, not an update failure.
                        if(EvmerelActivity.this.eventController.getActiveEventID() == null)
                        {
                            EvmerelActivity.this.showScreen(EvmerelScreen.EventFailure);
                        }
                        else
                        {
                            // The new stamp makes needsCacheUpdate false, so this pass continues
                            // past the cache checks.
                            EvmerelActivity.this.setupEventController();
                        }
                        break;
                    // A data item is missing: the failure screen offers to update again.
                    case DataDownloadFailed:
                        EvmerelActivity.this.updateInProgress = false;
                        EvmerelActivity.this.showScreen(EvmerelScreen.UpdateFailure);
                        break;
                    default:
                        //Check if the cache is up-to-date at all.
                        editor.putLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, System.currentTimeMillis() / 1000);
                        editor.apply();

                        if(EvmerelActivity.this.needsCacheUpdate())
                        {
                            EvmerelActivity.this.updateInProgress = false;
                            EvmerelActivity.this.showScreen(EvmerelScreen.UpdateFailure);
                        }
                        else
                        {
                            EvmerelActivity.this.updateInProgress = false;
                            // The flag is cleared before the call, because setupEventController
                            // returns early while an update is marked as running.
                            EvmerelActivity.this.setupEventController();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Forces one cache update whatever the age of the cache. Success or failure, it then runs
     * setupEventController again, with the refresh option turned off.
     */
    private void refreshCache()
    {
        this.updateInProgress = true;
        this.eventController.updateEventCache(new CacheUpdateHandler()
        {
            @Override
            public void handle(CacheUpdateErrorCode errorCode)
            {
                if(EvmerelActivity.this.eventController == null)
                {
                    EvmerelActivity.this.updateInProgress = false;
                    return;
                }

                Context context = EvmerelActivity.this.getApplicationContext();
                SharedPreferences settings = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                if(errorCode == CacheUpdateErrorCode.DownloadsFinishedSuccessfully)
                {
                    // Only a successful refresh moves the stamp; a failed one leaves the two-hour
                    // rule as it was.
                    editor.putLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, System.currentTimeMillis() / 1000);
                    editor.apply();
                    Log.i("EvmerelActivity", "Cache refresh succeeded.");
                }
                else
                {
                    Log.i("EvmerelActivity", "Cache refresh failed.");
                }

                EvmerelActivity.this.updateInProgress = false;

                // Without clearing this flag, setupEventController would reach the refresh branch
                // again and start another update endlessly.
                EvmerelActivity.this.intentExtras.putBoolean(EvmerelActivity.EvmerelActivityIntentKeyRefreshCacheOnStartup, false);
                EvmerelActivity.this.setupEventController();
            }
        });
    }

    /**
     * Sets the context on the shared controller first, then clears the cache of whatever event
     * group that controller currently holds.
     */
    public void clearEventCache()
    {
        FNPEventController.sharedInstance().context = this.getApplicationContext();
        FNPEventController.sharedInstance().clearCacheForCurrentEventGroup();
    }

    /**
     * Registers this Activity for property changes of the event controller, and in Network mode
     * also of the network live controller, which sends "startDate". It then starts the live
     * controller and records that listeners are in place.
     */
    private void startListening()
    {
        //Register for future callbacks from the Live Controller.
        this.eventController.addPropertyChangeListener(this);
        if(this.clientMode == FNPEventController.EvmerelClientMode.Network)
        {
            FNPNetworkLiveController.sharedInstance().addPropertyChangeListener(this);
        }

        // Listening starts only after the listeners are added, so no early state change is missed.
        this.eventController.getLiveController().startListening();
        // onPause reads this flag to decide whether stopListening has anything to undo.
        this.isListening = true;
    }

    private boolean isListening;

    /**
     * Undoes startListening. It reads the same clientMode field, so the network listener is
     * removed only if the mode is still Network.
     */
    private void stopListening()
    {
        //Removing this Activity's callbacks from the Evmerel Live Controller.
        this.eventController.removePropertyChangeListener(this);
        if(this.clientMode == FNPEventController.EvmerelClientMode.Network)
        {
            FNPNetworkLiveController.sharedInstance().removePropertyChangeListener(this);
        }

        this.eventController.getLiveController().stopListening();
        this.isListening = false;
    }

    //-----------------------------------------------------------------------------------------
    //
    //  EVENT CONTROL
    //
    //-----------------------------------------------------------------------------------------

    private FNPEventController eventController;

    //-----------------------------------------------------------------------------------------
    //
    //  SCREENS
    //
    //-----------------------------------------------------------------------------------------

    private void resetScreens()
    {
        // Both countdown runnables are removed, since either may be pending. A tick that ran after
        // the layout changed would look up countdown views the new layout may not have.
        if(this.countdownTimerEnabled)
        {
            this.countdownTimer.removeCallbacks(updateEventCountdown);
            this.countdownTimer.removeCallbacks(updateSoundlessCountdown);
        }
    }

    private void showScreen(EvmerelScreen screen)
    {
        // Repeating the current screen does nothing, which keeps the event view and its click
        // listeners alive across repeated state callbacks.
        if(this.currentScreen == screen) return;

        // Pending countdown ticks are stopped before the old layout is replaced.
        this.resetScreens();

        switch(screen)
        {
            case SoundlessCountdown:
                // Uses the same layout as EventCountdown and differs only in which runnable
                // updates the digits.
                this.setContentView(R.layout.evmerel_countdown);

                ((TextView)this.findViewById(R.id.countdownEventTitle)).setText(this.demoMode ? "Demo Mode" : this.eventController.getActiveEventSegmentTitle());

                // The appearance background is applied to the root layout, and the lines below
                // colour every label and value in the foreground colour.
                this.findViewById(R.id.countdownLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.countdownEventTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownEventTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownDaysLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownDaysLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownDaysValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownDaysValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownHoursLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownHoursLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownHoursValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownHoursValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownMinutesLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownMinutesLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownMinutesValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownMinutesValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownSecondsLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownSecondsLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownSecondsValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownSecondsValue)).setTypeface(this.appearance.boldFont);

                // The two spacer views take the foreground colour, so they show as lines against
                // the background.
                this.findViewById(R.id.countdownLeftSpacer).setBackgroundColor(this.appearance.foregroundColor);
                this.findViewById(R.id.countdownRightSpacer).setBackgroundColor(this.appearance.foregroundColor);

                // In demo mode no timer is started, so the digits are never updated.
                if(this.demoMode == false)
                {
                    // A new main-thread Handler is made for each countdown screen.
                    // countdownTimerEnabled tells resetScreens that there is a runnable to remove.
                    this.countdownTimer = new Handler(this.getMainLooper());
                    // post runs the first tick right away, and the runnable then posts itself
                    // again every 500 ms until the countdown ends.
                    this.countdownTimer.post(updateSoundlessCountdown);
                    this.countdownTimerEnabled = true;
                }
                break;
            case EventCountdown:
                this.setContentView(R.layout.evmerel_countdown);

                ((TextView)this.findViewById(R.id.countdownEventTitle)).setText(this.demoMode ? "Demo Mode" : this.eventController.getActiveEventSegmentTitle());

                this.findViewById(R.id.countdownLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.countdownEventTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownEventTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownDaysLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownDaysLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownDaysValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownDaysValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownHoursLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownHoursLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownHoursValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownHoursValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownMinutesLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownMinutesLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownMinutesValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownMinutesValue)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.countdownSecondsLabel)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownSecondsLabel)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.countdownSecondsValue)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.countdownSecondsValue)).setTypeface(this.appearance.boldFont);

                this.findViewById(R.id.countdownLeftSpacer).setBackgroundColor(this.appearance.foregroundColor);
                this.findViewById(R.id.countdownRightSpacer).setBackgroundColor(this.appearance.foregroundColor);

                if(this.demoMode == false)
                {
                    this.countdownTimer = new Handler(this.getMainLooper());
                    // When the remaining time reaches the event's countdown value, this runnable
                    // calls setupEventController, which then goes past its countdown check.
                    this.countdownTimer.post(updateEventCountdown);
                    this.countdownTimerEnabled = true;
                }
                break;
            case Event:
                this.setContentView(R.layout.evmerel_event);

                ((TextView)this.findViewById(R.id.eventTitle)).setText(this.demoMode ? "Demo Mode" : this.eventController.getActiveEventSegmentTitle());
                // The message depends on the raw clientMode field; a null mode gets the audio
                // text.
                if(this.clientMode == FNPEventController.EvmerelClientMode.Network)
                {
                    ((TextView)this.findViewById(R.id.eventMessage)).setText(R.string.evmerel_event_network_screen_message);
                }
                else
                {
                    ((TextView) this.findViewById(R.id.eventMessage)).setText(R.string.evmerel_event_audio_screen_message);
                }
                ((TextView)this.findViewById(R.id.fnpWalletButtonTitle)).setText(R.string.evmerel_event_wallet_button_title);

                this.findViewById(R.id.eventLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.eventTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.eventTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.eventMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.eventMessage)).setTypeface(this.appearance.regularFont);

                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.eventIcon), this.appearance.foregroundColor);

                PPTintImage.tintViewBackground(this.findViewById(R.id.fnpWalletButton), this.appearance.buttonColor);
                ((TextView)this.findViewById(R.id.fnpWalletButtonTitle)).setTextColor(this.appearance.foregroundColor);

                // The event's custom view is made visible and given the appearance background.
                FNPView evmerelView = (FNPView)this.findViewById(R.id.eventEvmerelView);
                evmerelView.setVisibility(View.VISIBLE);
                evmerelView.setBackgroundColor(this.appearance.backgroundColor);

                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String link = EvmerelActivity.this.eventController.getMomentLink();
                        // Without a link for the current moment, a tap does nothing.
                        if(link == null || link.length() == 0) return;

                        String[] parts = link.split("://");
                        String scheme = parts[0];
                        if(scheme.equals("ext"))
                        {
                            // ext links are opened outside the app by any Activity that handles
                            // ACTION_VIEW for the rebuilt https address.
                            String url = "https://" + parts[1];
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            EvmerelActivity.this.startActivity(browserIntent);
                        }
                        else if(scheme.equals("https") || scheme.equals("http"))
                        {
                            // http and https links are handed to ACTION_VIEW unchanged.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            EvmerelActivity.this.startActivity(browserIntent);
                        }
                        else if(scheme.equals("int"))
                        {
                            // int links open inside the app in a full-screen web view fragment
                            // over the event layout.
                            String url = "https://" + parts[1];
                            EvmerelActivity.this.openEventLink(url);
                        }
                        else if(scheme.equals("pass"))
                        {
                            // pass links open in the wallet fragment over the event layout.
                            String url = "https://" + parts[1];
                            EvmerelActivity.this.openWalletLink(url);
                        }
                    }
                };
                evmerelView.imageView.setOnClickListener(listener);
                this.findViewById(R.id.fnpWalletButton).setOnClickListener(listener);
                break;
            case UpdateFailure:
                // UpdateFailure, EventFailure, RecordingPermission and LocationPermission share
                // this layout and differ in texts, icons and the button's action.
                this.setContentView(R.layout.evmerel_interaction);

                ((TextView)this.findViewById(R.id.interactionTitle)).setText(R.string.evmerel_event_update_failure_screen_title);
                ((TextView)this.findViewById(R.id.interactionMessage)).setText(R.string.evmerel_event_update_failure_screen_message);
                ((TextView)this.findViewById(R.id.interactionRequest)).setText(R.string.evmerel_event_update_failure_screen_request);

                ((ImageView)this.findViewById(R.id.interactionImage)).setImageResource(R.drawable.evmerel_icon_cloud_error);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.interactionImage), this.appearance.foregroundColor);
                ((ImageButton)this.findViewById(R.id.interactionButton)).setImageResource(R.drawable.evmerel_button_refresh);
                PPTintImage.tintImageButton((ImageButton) this.findViewById(R.id.interactionButton), this.appearance.buttonColor);

                this.findViewById(R.id.interactionLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.interactionTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.interactionMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.interactionRequest)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionRequest)).setTypeface(this.appearance.regularFont);

                // Retry: the waiting screen comes first, then a new cache update runs. A success
                // stamps the time and calls setupEventController, and a failure returns here.
                // Since the current screen is EventUpdateInfo by then, showScreen rebuilds this
                // one.
                this.findViewById(R.id.interactionButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        EvmerelActivity.this.showScreen(EvmerelScreen.EventUpdateInfo);

                        EvmerelActivity.this.updateInProgress = true;

                        EvmerelActivity.this.eventController.updateEventCache(new CacheUpdateHandler()
                        {
                            @Override
                            public void handle(CacheUpdateErrorCode errorCode)
                            {
                                // Cleared before the null check, so a result that arrives after a
                                // pause does not leave the next resume blocked.
                                EvmerelActivity.this.updateInProgress = false;
                                // A callback that arrives after the Activity has paused is ignored.
                                if(EvmerelActivity.this.eventController == null) return;

                                if(errorCode == CacheUpdateErrorCode.DownloadsFinishedSuccessfully)
                                {
                                    Context context = EvmerelActivity.this.getApplicationContext();
                                    SharedPreferences settings = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, System.currentTimeMillis() / 1000);
                                    editor.apply();

                                    EvmerelActivity.this.setupEventController();
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.UpdateFailure);
                                }
                            }
                        });
                    }
                });
                break;
            case EventFailure:
                this.setContentView(R.layout.evmerel_interaction);

                ((TextView)this.findViewById(R.id.interactionTitle)).setText(R.string.evmerel_event_failure_screen_title);
                ((TextView)this.findViewById(R.id.interactionMessage)).setText(R.string.evmerel_event_failure_screen_message);
                ((TextView)this.findViewById(R.id.interactionRequest)).setText(R.string.evmerel_event_failure_screen_request);

                ((ImageView)this.findViewById(R.id.interactionImage)).setImageResource(R.drawable.evmerel_icon_calendar_error);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.interactionImage), this.appearance.foregroundColor);
                ((ImageButton)this.findViewById(R.id.interactionButton)).setImageResource(R.drawable.evmerel_button_refresh);
                PPTintImage.tintImageButton((ImageButton)this.findViewById(R.id.interactionButton), this.appearance.buttonColor);

                this.findViewById(R.id.interactionLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.interactionTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.interactionMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.interactionRequest)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionRequest)).setTypeface(this.appearance.regularFont);

                // Same retry flow as the update failure screen: waiting screen, new cache update,
                // then setupEventController on success or the update failure screen otherwise.
                this.findViewById(R.id.interactionButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        EvmerelActivity.this.showScreen(EvmerelScreen.EventUpdateInfo);

                        EvmerelActivity.this.updateInProgress = true;

                        EvmerelActivity.this.eventController.updateEventCache(new CacheUpdateHandler()
                        {
                            @Override
                            public void handle(CacheUpdateErrorCode errorCode)
                            {
                                EvmerelActivity.this.updateInProgress = false;
                                // A callback that arrives after the Activity has paused is ignored.
                                if(EvmerelActivity.this.eventController == null) return;

                                if(errorCode == CacheUpdateErrorCode.DownloadsFinishedSuccessfully)
                                {
                                    Context context = EvmerelActivity.this.getApplicationContext();
                                    SharedPreferences settings = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putLong(EvmerelSharedPreferencesKeyLastEventCacheUpdate, System.currentTimeMillis() / 1000);
                                    editor.apply();

                                    EvmerelActivity.this.setupEventController();
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.UpdateFailure);
                                }
                            }
                        });
                    }
                });
                break;

            case RecordingPermission:
                this.setContentView(R.layout.evmerel_interaction);

                ((TextView)this.findViewById(R.id.interactionTitle)).setText(R.string.evmerel_microphone_screen_title);
                ((TextView)this.findViewById(R.id.interactionMessage)).setText(R.string.evmerel_microphone_screen_message);
                ((TextView)this.findViewById(R.id.interactionRequest)).setText(R.string.evmerel_microphone_screen_request);

                ((ImageView)this.findViewById(R.id.interactionImage)).setImageResource(R.drawable.evmerel_icon_mic);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.interactionImage), this.appearance.foregroundColor);
                ((ImageButton)this.findViewById(R.id.interactionButton)).setImageResource(R.drawable.evmerel_button_mic);
                PPTintImage.tintImageButton((ImageButton) this.findViewById(R.id.interactionButton), this.appearance.buttonColor);

                this.findViewById(R.id.interactionLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.interactionTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.interactionMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.interactionRequest)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionRequest)).setTypeface(this.appearance.regularFont);

                // On API 23 and above, the runtime permission is requested with code 0, and
                // onRequestPermissionsResult restarts the Activity on a grant. Older versions
                // store the flag and call setupEventController again at once.
                this.findViewById(R.id.interactionButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                        {
                            EvmerelActivity.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                        }
                        else
                        {
                            SharedPreferences settings = EvmerelActivity.this.getApplicationContext().getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // hasRecordingPermission reads this flag below API 23, so the next
                            // pass goes past the microphone check.
                            editor.putBoolean(EvmerelSharedPreferencesKeyRequestedRecordingPermission, true);
                            editor.apply();

                            EvmerelActivity.this.setupEventController();
                        }
                    }
                });
                break;

            // The button requests fine location only on API 23 and above and does nothing on older
            // versions. A grant goes through the same onRequestPermissionsResult, since the
            // request code is also 0.
            case LocationPermission:
                this.setContentView(R.layout.evmerel_interaction);

                ((TextView)this.findViewById(R.id.interactionTitle)).setText(R.string.evmerel_location_screen_title);
                ((TextView)this.findViewById(R.id.interactionMessage)).setText(R.string.evmerel_location_screen_message);
                ((TextView)this.findViewById(R.id.interactionRequest)).setText(R.string.evmerel_location_screen_request);

                ((ImageView)this.findViewById(R.id.interactionImage)).setImageResource(R.drawable.evmerel_icon_stadium);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.interactionImage), this.appearance.foregroundColor);
                ((ImageButton)this.findViewById(R.id.interactionButton)).setImageResource(R.drawable.evmerel_button_location);
                PPTintImage.tintImageButton((ImageButton) this.findViewById(R.id.interactionButton), this.appearance.buttonColor);

                this.findViewById(R.id.interactionLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.interactionTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.interactionMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.interactionRequest)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.interactionRequest)).setTypeface(this.appearance.regularFont);

                this.findViewById(R.id.interactionButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                        {
                            EvmerelActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                    }
                });
                break;

            // Waiting screen with no button; it stays until a cache handler or
            // setupEventController shows another screen.
            case EventUpdateInfo:
                this.setContentView(R.layout.evmerel_waiting);

                ((TextView)this.findViewById(R.id.waitingTitle)).setText(R.string.evmerel_event_update_screen_title);
                ((TextView)this.findViewById(R.id.waitingMessage)).setText(R.string.evmerel_event_update_screen_message);

                ((ImageView)this.findViewById(R.id.waitingImage)).setImageResource(R.drawable.evmerel_icon_cloud_download);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.waitingImage), this.appearance.foregroundColor);

                this.findViewById(R.id.waitingLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.waitingTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.waitingTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.waitingMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.waitingMessage)).setTypeface(this.appearance.regularFont);

                ((ProgressBar)this.findViewById(R.id.waitingSpinner)).getIndeterminateDrawable().setColorFilter(this.appearance.foregroundColor, PorterDuff.Mode.MULTIPLY);
                break;

            // Shown in Network mode until a "startDate" change moves to the soundless countdown or
            // to the event view.
            case SoundlessUpdateInfo:
                this.setContentView(R.layout.evmerel_waiting);

                ((TextView)this.findViewById(R.id.waitingTitle)).setText(R.string.evmerel_soundless_update_screen_title);
                ((TextView)this.findViewById(R.id.waitingMessage)).setText(R.string.evmerel_soundless_update_screen_message);

                ((ImageView)this.findViewById(R.id.waitingImage)).setImageResource(R.drawable.evmerel_icon_cloud_download);
                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.waitingImage), this.appearance.foregroundColor);

                this.findViewById(R.id.waitingLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.waitingTitle)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.waitingTitle)).setTypeface(this.appearance.boldFont);

                ((TextView)this.findViewById(R.id.waitingMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.waitingMessage)).setTypeface(this.appearance.regularFont);

                ((ProgressBar)this.findViewById(R.id.waitingSpinner)).getIndeterminateDrawable().setColorFilter(this.appearance.foregroundColor, PorterDuff.Mode.MULTIPLY);
                break;

            case MultisectorSelect:
                this.setContentView(R.layout.evmerel_multisector);

                // The picker is a plain ListView that the scroll listener below snaps to whole
                // rows.
                ListView listview = (ListView)this.findViewById(R.id.multisectorPickerView);

                // PickerViewPaddingElementCount (2) blank rows are added at each end, so the first
                // and last real keys can scroll into the centre row. For example, keys A, B, C
                // become "", "", A, B, C, "", "". submitMultisectorSelection fetches the keys
                // again and indexes them without padding.
                ArrayList<String> keys = this.eventController.getActiveEventMultisectorSortedMappingKeys();
                for(int i = 0; i < PickerViewPaddingElementCount; i++)
                {
                    keys.add(0, "");
                    keys.add("");
                }

                FNPMultisectorAdapter adapter = new FNPMultisectorAdapter(this, keys);
                listview.setAdapter(adapter);
                // No divider, so the rows, each at least a fifth of the picker height, stack
                // without gaps and five of them fill the view.
                listview.setDividerHeight(0);
                listview.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

                    // Set during touch scroll and fling, so only an idle that ends a real scroll
                    // snaps the list.
                    boolean scrolling = false;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                        switch (scrollState)
                        {
                            case SCROLL_STATE_IDLE:
                                if(this.scrolling)
                                {
                                    // Child 0 is the topmost, partly visible row. Its top is how
                                    // far it is scrolled above the edge, and its bottom is how
                                    // much of it remains visible.
                                    View itemView = view.getChildAt(0);

                                    int top = Math.abs(itemView.getTop());
                                    int bottom = Math.abs(itemView.getBottom());

                                    // If at least half of the top row is hidden, the list snaps to
                                    // the next row, and otherwise it aligns this one. For example,
                                    // a 100 px row at top -60 and bottom 40 gives 60 >= 40, so the
                                    // next row is used.
                                    if(top >= bottom)
                                    {
                                        ((ListView)view).setSelectionFromTop(view.getFirstVisiblePosition() + 1, 0);
                                    }
                                    else
                                    {
                                        ((ListView)view).setSelectionFromTop(view.getFirstVisiblePosition(), 0);
                                    }
                                }
                                this.scrolling = false;

                                break;
                            case SCROLL_STATE_TOUCH_SCROLL:
                            case SCROLL_STATE_FLING:
                                this.scrolling = true;
                                break;
                        }
                    }
                });

                Context context = this.getApplicationContext();
                // The stored value is the centre row's position, which is the first visible row
                // plus 2, so subtracting 2 scrolls that row back into the centre.
                int lastSelection = context.getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE).getInt(EvmerelSharedPreferencesKeyLastSelectedSector, 0);
                listview.setSelection(lastSelection - PickerViewPaddingElementCount);

                this.findViewById(R.id.multisectorLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.multisectorMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.multisectorMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.multisectorSupportMessage)).setTextColor(this.appearance.highlightColor);
                ((TextView)this.findViewById(R.id.multisectorSupportMessage)).setTypeface(this.appearance.regularFont);

                ((Button)this.findViewById(R.id.multisectorSubmitButton)).setTextColor(this.appearance.foregroundColor);
                ((Button)this.findViewById(R.id.multisectorSubmitButton)).setTypeface(this.appearance.regularFont);
                ((Button)this.findViewById(R.id.multisectorSubmitButton)).setBackgroundColor(this.appearance.buttonColor);

                PPTintImage.tintImageView((ImageView)this.findViewById(R.id.multisectorSupportIcon), this.appearance.highlightColor);

                this.findViewById(R.id.multisectorPickerView).setBackgroundColor(this.appearance.backgroundColor);
                // Plain integer addition on the ARGB colour, so each channel rises by 0x33 only
                // while it stays at or below 0xCC. For example, 0xFF101010 becomes 0xFF434343.
                int pickerColor = this.appearance.backgroundColor + 0x00333333;
                this.findViewById(R.id.multisectorPickerOverlayTop).getBackground().setColorFilter(pickerColor, PorterDuff.Mode.MULTIPLY);
                this.findViewById(R.id.multisectorPickerOverlayBottom).getBackground().setColorFilter(pickerColor, PorterDuff.Mode.MULTIPLY);
                // The centre overlay marks the selected row in the foreground colour.
                this.findViewById(R.id.multisectorPickerOverlayCenter).getBackground().setColorFilter(this.appearance.foregroundColor, PorterDuff.Mode.MULTIPLY);
                break;
                
            case AgeVerification:
                this.setContentView(R.layout.evmerel_age_verification);

                String message = this.getString(R.string.evmerel_age_verification_screen_message);
                // The string resource's "XX" placeholder is replaced with the minimum age, such as
                // 18. replaceAll reads "XX" as a regex, which here matches only the literal text.
                message = message.replaceAll("XX", String.valueOf(this.eventController.getActiveEventMinimumAge()));
                ((TextView)this.findViewById(R.id.ageVerificationMessage)).setText(message);

                this.findViewById(R.id.ageVerificationLayout).setBackgroundColor(this.appearance.backgroundColor);

                ((TextView)this.findViewById(R.id.ageVerificationMessage)).setTextColor(this.appearance.foregroundColor);
                ((TextView)this.findViewById(R.id.ageVerificationMessage)).setTypeface(this.appearance.regularFont);

                ((TextView)this.findViewById(R.id.ageVerificationTermsButton)).setTextColor(this.appearance.highlightColor);
                ((TextView)this.findViewById(R.id.ageVerificationTermsButton)).setTypeface(this.appearance.regularFont);

                ((Button)this.findViewById(R.id.ageVerificationSubmitButton)).setTextColor(this.appearance.foregroundColor);
                ((Button)this.findViewById(R.id.ageVerificationSubmitButton)).setTypeface(this.appearance.regularFont);
                ((Button)this.findViewById(R.id.ageVerificationSubmitButton)).setBackgroundColor(this.appearance.buttonColor);
                break;
            // Any screen without a case returns before the footer and before currentScreen
            // changes.
            default:
                return;
        }

        ((TextView) this.findViewById(R.id.copyright)).setTextColor(this.appearance.foregroundColor);
        // Every layout built above must contain a closeButton view, since it is looked up without
        // a null check.
        PPTintImage.tintImageButton((ImageButton) findViewById(R.id.closeButton), this.appearance.foregroundColor);

        // Hidden as INVISIBLE, not GONE, so the space it takes in the layout is kept.
        if(this.intentExtras.getBoolean(EvmerelActivityIntentKeyHideCloseButton, false) == true)
        {
            this.findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
        }

        // Set only once the layout is fully built, so the early return at the top compares against
        // a screen that really exists.
        this.currentScreen = screen;
    }

    private FNPAppearanceController appearance;

    /**
     * Schedules every EvmerelScreen in declaration order at 0, 5, 10 and more seconds. With 11
     * screens, the last one appears at 50000 ms.
     */
    private void demoAllScreens()
    {
        this.demoMode = true;
        int delay = 5000;
        int count = 0;
        for(final EvmerelScreen screen : EvmerelScreen.values())
        {
            // A new Handler is bound to the calling thread's looper, and none of them is kept, so
            // posted screens cannot be removed. The null check in run stops them after a pause.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // onPause drops the controller; a paused demo shows no more screens.
                    if(EvmerelActivity.this.eventController != null) EvmerelActivity.this.showScreen(screen);
                }
            }, delay * count);

            count++;
        }
    }

    /**
     * The public View-argument signature suits an android:onClick binding in a layout. It makes
     * the close button act like the back key.
     */
    public void handleMenuButton(View view)
    {
        this.onBackPressed();
    }

    /**
     * Set for each countdown screen and set to null when a countdown ends.
     */
    private Handler countdownTimer;
    /**
     * Tells resetScreens whether a countdown runnable may still be posted on countdownTimer.
     */
    private boolean countdownTimerEnabled;

    /**
     * Updates the event countdown twice a second. It splits the remaining seconds into days,
     * hours, minutes and seconds, and once the remaining time reaches the event's countdown value
     * it hands over to setupEventController.
     */
    private Runnable updateEventCountdown = new Runnable()
    {
        @Override
        public void run()
        {
            // After onPause the controller is null, so the runnable neither updates nor posts
            // itself again, and the countdown stops.
            if(EvmerelActivity.this.eventController != null)
            {
                TextView daysView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownDaysValue);
                TextView hoursView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownHoursValue);
                TextView minutesView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownMinutesValue);
                TextView secondsView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownSecondsValue);

                long countdown = (EvmerelActivity.this.demoMode ? (24 * 60 * 60) + (60 * 60) - 1 : EvmerelActivity.this.eventController.getActiveEventStartDate() - (System.currentTimeMillis() / 1000)); //in seconds
                // The countdown screen stays up while the remaining time is above the event's
                // countdown value; at or below it, the event flow takes over.
                long eventCountdown = (EvmerelActivity.this.demoMode ? 0 : EvmerelActivity.this.eventController.getActiveEventCountdown());
                if (countdown > eventCountdown)
                {
                    // For example, 90061 s gives 1 day (86400), then 3661 s gives 1 hour, 61 s
                    // gives 1 minute, and 1 second is left, shown as 01 01 01 01.
                    long days = (countdown / (24 * 60 * 60));
                    long hours = (countdown - (days * 24 * 60 * 60)) / (60 * 60);
                    long minutes = (countdown - (days * 24 * 60 * 60) - (hours * 60 * 60)) / (60);
                    long seconds = (countdown - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60));

                    // %02d pads to two digits but does not cut off, so 100 or more days show three
                    // digits.
                    daysView.setText(String.format("%02d", days));
                    hoursView.setText(String.format("%02d", hours));
                    minutesView.setText(String.format("%02d", minutes));
                    secondsView.setText(String.format("%02d", seconds));

                    // A 500 ms period makes the seconds value change at least once every second.
                    EvmerelActivity.this.countdownTimer.postDelayed(this, 500L);
                }
                else
                {
                    // Both are cleared before setupEventController, whose showScreen calls
                    // resetScreens. With the flag false, that call does not touch the null timer.
                    EvmerelActivity.this.countdownTimer = null;
                    EvmerelActivity.this.countdownTimerEnabled = false;
                    EvmerelActivity.this.setupEventController();
                }
            }
        }
    };

    /**
     * Same tick as updateEventCountdown, but it counts down to the network live controller's start
     * date with a threshold of 0. It then shows the event view directly.
     */
    private Runnable updateSoundlessCountdown = new Runnable()
    {
        @Override
        public void run()
        {
            if(EvmerelActivity.this.eventController != null)
            {
                TextView daysView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownDaysValue);
                TextView hoursView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownHoursValue);
                TextView minutesView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownMinutesValue);
                TextView secondsView = (TextView) EvmerelActivity.this.findViewById(R.id.countdownSecondsValue);

                // Division binds first, so the current time is converted to seconds before it is
                // subtracted from the start date.
                long countdown = (FNPNetworkLiveController.sharedInstance().startDate - System.currentTimeMillis() / 1000); //in seconds
                if (countdown > 0)
                {
                    long days = (countdown / (24 * 60 * 60));
                    long hours = (countdown - (days * 24 * 60 * 60)) / (60 * 60);
                    long minutes = (countdown - (days * 24 * 60 * 60) - (hours * 60 * 60)) / (60);
                    long seconds = (countdown - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60));

                    daysView.setText(String.format("%02d", days));
                    hoursView.setText(String.format("%02d", hours));
                    minutesView.setText(String.format("%02d", minutes));
                    secondsView.setText(String.format("%02d", seconds));

                    EvmerelActivity.this.countdownTimer.postDelayed(this, 500L);
                }
                else
                {
                    // Cleared before showScreen for the same reason as in updateEventCountdown.
                    EvmerelActivity.this.countdownTimer = null;
                    EvmerelActivity.this.countdownTimerEnabled = false;
                    EvmerelActivity.this.showScreen(EvmerelActivity.EvmerelScreen.Event);
                }
            }
        }
    };

    /**
     * Blank rows at each end of the picker. With five visible rows, the first visible position
     * plus 2 is the centre row.
     */
    private final int PickerViewPaddingElementCount = 2;

    /**
     * Row adapter for the sector picker. Rows are disabled, so taps select nothing, and the choice
     * comes only from the scroll position.
     */
    private class FNPMultisectorAdapter extends ArrayAdapter<String>
    {
        FNPMultisectorAdapter(Context context, ArrayList<String> sectors)
        {
            super(context, 0, sectors);
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            String item = getItem(position);

            if (convertView == null)
            {
                // A layout is inflated only when the ListView offers no recycled row.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.evmerel_picker_element, parent, false);
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.pickerElementTitle);

            ListView pickerView = (ListView)EvmerelActivity.this.findViewById(R.id.multisectorPickerView);

            titleView.setText(item);
            // Each row is at least a fifth of the picker height plus 1 px. For example, a 500 px
            // picker gives 101 px rows. Before layout the height is 0, which gives a 1 px minimum.
            titleView.setMinimumHeight(pickerView.getHeight() / 5 + 1);

            return convertView;
        }
    }

    /**
     * Reads the centre row of the picker, stores its position for next time, looks up its key in
     * the event's multisector mapping, sets the sector, then calls setupEventController again.
     */
    public void submitMultisectorSelection(View sender)
    {
        ListView picker = (ListView)this.findViewById(R.id.multisectorPickerView);
        int firstVisibleElement = picker.getFirstVisiblePosition();
        int lastVisibleElement = picker.getLastVisiblePosition();

        // For example, a first visible position of 3 gives centre position 5, which is key index 3
        // in the unpadded list.
        int selectionPosition = picker.getFirstVisiblePosition() + PickerViewPaddingElementCount;

        SharedPreferences settings = this.getApplicationContext().getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(EvmerelSharedPreferencesKeyLastSelectedSector, selectionPosition);
        editor.apply();

        List<String> keys = this.eventController.getActiveEventMultisectorSortedMappingKeys();

        // The padding is subtracted because the key list fetched here has no blank rows.
        String selectedKey = keys.get(selectionPosition - PickerViewPaddingElementCount);
        JSONObject mapping = this.eventController.getActiveEventMultisectorMapping();
        try
        {
            int value = mapping.getInt(selectedKey);
            this.eventController.setLightshowSector(value);

            this.eventController.multisectorValue = value;
            this.eventController.multisectorKey = selectedKey;
        }
        catch(JSONException whatever)
        {
            // A key with no int in the mapping falls back to sector 0 with an empty key. The
            // sector is then no longer -1, so the picker is not shown again.
            Log.i("EvmerelActivity", "Error processing Multisector mapping. Defaulting to 0");

            this.eventController.setLightshowSector(0);
            this.eventController.multisectorValue = 0;
            this.eventController.multisectorKey = "";
        }

        // Runs the whole chain again, which now goes past the multisector check.
        this.setupEventController();
    }

    /**
     * Opens the event's multisector help address in a full-screen web view fragment over the
     * picker layout. Back removes it again through the back stack.
     */
    public void openMultisectorSupportLink(View sender)
    {
        FNPWebViewFragment fragment = new FNPWebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", this.eventController.getActiveEventMultisectorSupportURL());
        args.putBoolean("fullscreen", true);
        fragment.setArguments(args);

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        ft.replace(R.id.multisectorLayout, fragment, "Multisector Help");
        // Adding to the back stack lets the back key, or the close button through onBackPressed,
        // return to the picker.
        ft.addToBackStack("Multisector Help");
        ft.commit();
    }
    
    /**
     * Builds the picked birthday and shifts it forward by the minimum age. If today is still
     * before that date the user is too young, an alert is shown and the screen stays. Otherwise
     * the computed age and the birthday are stored, and setupEventController runs again.
     */
    public void submitAgeSelection(View sender)
    {
        DatePicker picker = (DatePicker)this.findViewById(R.id.ageVerificationPickerView);

        Calendar todayCalendar = Calendar.getInstance();
        Calendar birthdayCalendar = Calendar.getInstance();
        // DatePicker and Calendar both count months from 0. The time of day is the current one
        // from getInstance.
        birthdayCalendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        birthdayCalendar.add(Calendar.YEAR, this.eventController.getActiveEventMinimumAge());

        if(todayCalendar.before(birthdayCalendar))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(this.getString(R.string.evmerel_age_verification_failed_title));
            builder.setMessage(this.getString(R.string.evmerel_age_verification_failed_message));
            builder.setPositiveButton("OK", null);

            AlertDialog dialog = builder.create();
            // The alert's OK button only closes it, and the age screen stays for another try.
            dialog.show();
        }
        else
        {
            //On today's date, here's calculated age.
            todayCalendar.setTime(new Date());
            // birthdayCalendar still holds the shifted date, so the minimum age is added back. A
            // birthday still to come this year takes one year off.
            int age = (todayCalendar.get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR)) + this.eventController.getActiveEventMinimumAge();
            // The shifted birthday is moved into the current year to test whether this year's
            // birthday has passed. For example, someone born in year Y with a minimum of 18 gets T
            // − (Y + 18) + 18 = T − Y, minus 1 if the birthday is still ahead.
            birthdayCalendar.set(Calendar.YEAR, todayCalendar.get(Calendar.YEAR));
            if(todayCalendar.before(birthdayCalendar)) age--;

            //Store user age.
            birthdayCalendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            // The calendar is reset to the original picked date, so the stored birthday is not the
            // shifted one.
            long birthday = birthdayCalendar.getTimeInMillis();

            SharedPreferences settings = this.getApplicationContext().getSharedPreferences(EvmerelSharedPreferences, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(EvmerelSharedPreferencesKeyUserAge, age);
            editor.putLong(EvmerelSharedPreferencesKeyUserBirthday, birthday);
            editor.apply();

            // The stored age now meets the minimum, so the next pass goes past the age check.
            this.setupEventController();
        }
    }

    /**
     * Opens the event's terms address in a full-screen web view over the age layout; a null
     * address does nothing.
     */
    public void openAgeVerificationTerms(View sender)
    {
        String url = this.eventController.getActiveEventMinimumAgeURL();
        if(url != null)
        {
            FNPWebViewFragment fragment = new FNPWebViewFragment();

            Bundle args = new Bundle();
            args.putString("url", url);
            args.putBoolean("fullscreen", true);
            fragment.setArguments(args);

            FragmentManager fragmentManager = this.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
            ft.replace(R.id.ageVerificationLayout, fragment, "Terms and Conditions");
            ft.addToBackStack("Terms and Conditions");
            ft.commit();
        }
    }

    /**
     * Shows an int link inside the app, replacing the event layout's content and adding a back
     * stack entry.
     */
    private void openEventLink(String url)
    {
        FNPWebViewFragment fragment = new FNPWebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("fullscreen", true);
        fragment.setArguments(args);

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        ft.replace(R.id.eventLayout, fragment, "Event Link");
        ft.addToBackStack("Event Link");
        ft.commit();
    }

    /**
     * Shows a pass link in the wallet fragment. Unlike the web views, it gets no fullscreen
     * argument.
     */
    private void openWalletLink(String url)
    {
        FNPWalletFragment fragment = new FNPWalletFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        ft.replace(R.id.eventLayout, fragment, "Passbook");
        ft.addToBackStack("Passbook");
        ft.commit();
    }

    /**
     * Handles both permission requests, which share code 0, and looks only at the first result. On
     * a grant the Activity restarts with its own Intent, so the whole setup runs again with the
     * permission present. A denial leaves the current screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = this.getIntent();
            // The no-animation flag and the two zero transitions make the restart happen without a
            // visible animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.finish();
            this.overridePendingTransition(0, 0);
            this.startActivity(intent);
            this.overridePendingTransition(0, 0);
        }
    }

    //-----------------------------------------------------------------------------------------
    //
    //  PROPERTY CHANGE LISTENER DELEGATE
    //
    //-----------------------------------------------------------------------------------------

    /**
     * Reacts to state changes of the Live Controller, whose UI changes run on the main thread,
     * and to start date changes of the Network Live Controller.
     *
     * @param event a {@link PropertyChangeEvent} that contains information on which property changed
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only "state" and "startDate" are handled; any other property name is ignored.
        switch(event.getPropertyName())
        {
            case "state":
                // The new value is read on the calling thread, and all view work is posted to the
                // UI thread.
                final EvmerelState state = (EvmerelState)event.getNewValue();
                this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // For Lightshow, Live and Fanbingo the event view is shown. The overlay is
                        // hidden when the caller enabled that state and shown otherwise, so a
                        // state not enabled stays covered.
                        switch (state)
                        {
                            case Lightshow:
                                if(EvmerelActivity.this.supportedStates.contains(EvmerelState.Lightshow))
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    // Looked up after showScreen, so the overlay belongs to the
                                    // event layout that has just been built.
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.VISIBLE);
                                }
                                break;
                            case Live:
                                if(EvmerelActivity.this.supportedStates.contains(EvmerelState.Live))
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.VISIBLE);
                                }
                                break;
                            case Fanbingo:
                                if(EvmerelActivity.this.supportedStates.contains(EvmerelState.Fanbingo))
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                    EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.VISIBLE);
                                }
                                break;
                            // Listening means the controller is waiting for the event. A start
                            // date of 0 or below counts as no event and shows the failure screen.
                            case Listening:
                                long timestamp = (System.currentTimeMillis() / 1000);
                                long startDate = EvmerelActivity.this.eventController.getActiveEventStartDate();
                                long countdown = EvmerelActivity.this.eventController.getActiveEventCountdown();

                                if(startDate > 0)
                                {
                                    // Same rule as in setupEventController: more time left than
                                    // the countdown value shows the countdown screen. Otherwise
                                    // the event view opens with the overlay shown.
                                    if(startDate - timestamp > countdown)
                                    {
                                        EvmerelActivity.this.showScreen(EvmerelScreen.EventCountdown);
                                    }
                                    else
                                    {
                                        EvmerelActivity.this.showScreen(EvmerelScreen.Event);
                                        EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    EvmerelActivity.this.showScreen(EvmerelScreen.EventFailure);
                                }
                                break;
                            case Reset:
                                // Reset changes no screen; it only covers the event view with the
                                // overlay.
                                EvmerelActivity.this.findViewById(R.id.eventOverlayLayout).setVisibility(View.VISIBLE);
                                break;
                            case EventDataInvalid:
                                // The invalid cached data is cleared first, so the retry on the
                                // update failure screen downloads it again.
                                EvmerelActivity.this.eventController.clearCacheForCurrentEventGroup();
                                EvmerelActivity.this.showScreen(EvmerelScreen.UpdateFailure);
                                break;
                            case EventDataMissing:
                                // Missing event data shows the event failure screen, whose retry
                                // downloads the cache again.
                                EvmerelActivity.this.showScreen(EvmerelScreen.EventFailure);
                                break;
                            case MicAccessDenied:
                                // Shows the microphone screen again, whose button asks for the
                                // permission again.
                                EvmerelActivity.this.showScreen(EvmerelScreen.RecordingPermission);
                                break;
                        }
                    }
                });
                break;
            // Unlike "state", this branch does not post to the UI thread and runs on whichever
            // thread sent the change.
            case "startDate":
                FNPNetworkLiveController liveController = FNPNetworkLiveController.sharedInstance();

                long currentTime = System.currentTimeMillis() / 1000;

                // A start and stop date of 0 mean no network event is scheduled, so the current
                // screen stays.
                if(liveController.startDate == 0 && liveController.stopDate == 0)
                {
                    //No Network Event scheduled; nothing to show.
                }
                else if(liveController.startDate > currentTime)
                {
                    //Show Countdown screen.
                    this.showScreen(EvmerelScreen.SoundlessCountdown);
                }
                else if(liveController.stopDate > currentTime)
                {
                    //Start EvmerelView.
                    this.showScreen(EvmerelScreen.Event);
                    // Between start and stop the event view opens and listening starts. After the
                    // stop date none of these branches applies, and nothing changes.
                    this.startListening();
                }
                break;
        }
    }
}
