package com.albedor.liveeventapp.android.feature.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;

import java.util.List;

/**
 * Listens for geofence transition changes.
 */
public class GeofencesIntentService extends IntentService {

    private static final String LOG_TAG = GeofencesIntentService.class.toString();
    // Storage for geofences in and out of which we are
    private GeofenceStorage geofenceStorage;
    // Helper for operations with dates
    private DateHelper dateHelper;

    public GeofencesIntentService() {
        // Use the TAG to name the worker thread.
        super(GeofencesIntentService.class.toString());
        // The storage is built with the service as its Context, so it uses the same app-private
        // file as GeofenceService.
        geofenceStorage = new GeofenceStorage(this);
        dateHelper = new DateHelper();
    }

    /**
     * Handles incoming intents.
     * 
     * @param intent
     *            sent by Location Services. This Intent is provided to Location Services (inside a
     *            PendingIntent) when you call addGeofences()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runtime errors are logged and swallowed so that one bad event does not crash the
        // service.
        try {
            Log.d(LOG_TAG, "onHandleIntent");

            // First check for errors
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            if (geofencingEvent.hasError()) {
                // Get the error code with a static method
                int errorCode = geofencingEvent.getErrorCode();
                // Log the error
                Log.e(LOG_TAG, String.format("Intent has location client error code [%s]", errorCode));
            } else {
                // retrieves the geofence data and notifies the server in case if entering event was intercepted
                handleGeofenceData(geofencingEvent);
            }

        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Exception in GeofencesIntentService.onHandleIntent", e);
        }
    }

    /**
     * Retrieves the geofence data and notifies the server in case if entering event was intercepted.
     */
    private void handleGeofenceData(GeofencingEvent geofencingEvent) {
        // Get the transition type
        int transitionType = geofencingEvent.getGeofenceTransition();
        Log.d(LOG_TAG, String.format("Geofences with transitionType [%s] was triggered", transitionType));
        // Test that the reported transition was of interest.
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {

            List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

            // notify server for each intercepted geofence that is active
            for (Geofence geofence : triggerList) {
                String requestId = geofence.getRequestId();
                if (isGeofenceActive(requestId)) {
                    Log.d(LOG_TAG, String.format("Geofences with ID [%s] triggered and it is active", requestId));
                    LeaApp.getInstance().getServices().notifyServerAboutTriggeredGeofence(requestId);
                } else {
                    Log.d(LOG_TAG, String.format("Geofences with ID [%s] triggered, but is not yet active", requestId));
                }
            }

        }
    }

    /**
     * Checks if the geofence passed the start date.
     * @param requestId - the id of the geofence.
     * @return true, if it was activated, false otherwise.
     */
    private boolean isGeofenceActive(String requestId) {
        // Returns null for an unknown or pruned (expired) id, which is not active.
        GeofenceData geofenceData = geofenceStorage.getGeofenceData(requestId);

        // Active means the start time has passed; the end time is not checked here.
        return geofenceData != null && dateHelper.isTimeInThePast(geofenceData.getStartTime());
    }
}
