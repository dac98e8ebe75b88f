package com.albedor.liveeventapp.android.feature.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationStatusCodes;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for managing the geofences - adding and removing them.
 */
public class GeofenceService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    private static final String LOG_TAG = GeofenceService.class.toString();

    // Holds the location client
    private GoogleApiClient mGoogleApiClient;
    // A list of Geofence objects to be added
    private List<Geofence> geofencesToBeAdded = new ArrayList<Geofence>();
    // A list of geofence requestIds to be removed
    private List<String> geofencesToBeRemoved = new ArrayList<String>();
    // A pending intent raised when a geofence is entered.
    private final PendingIntent geofencesPendingIntent;
    // Helper for managing the geofence storage
    private final GeofenceStorage geofenceStorage;
    // Helper for operations with dates
    private final DateHelper dateHelper;

    public GeofenceService() {
        // need to ensure that this is app object and not an activity one
        Context context = LeaApp.getInstance();

        Intent intent = new Intent(context, GeofencesIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every geofence, and
        // GeofencesIntentService receives all transitions.
        geofencesPendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        geofenceStorage = new GeofenceStorage(context);
        dateHelper = new DateHelper();
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    /**
     * Add geofence to the location service TODO: check if it is start and end date before actually
     * adding the geofences
     */
    public synchronized void addGeofence(GeofenceData geofenceData) {

        // Throws IllegalStateException before anything is stored when Play Services is unavailable
        // or no client has been set.
        checkIsPlayServicesAvailable();

        Log.d(LOG_TAG, String.format(
                "addGeofence with requestId [%s] latitude [%s] longitude [%s] radius [%s]",
                geofenceData.getRequestId(), geofenceData.getLatitude(),
                geofenceData.getLongitude(), geofenceData.getRadius()));

        // store geofence data for future use
        geofenceStorage.saveGeofenceData(geofenceData);

        // prepare geofence to be added to Location Services
        Geofence geofence = prepareGeofence(geofenceData);
        geofencesToBeAdded.add(geofence);
        // add geofences, if already connected otherwise will be added in onConnected
        addGeofences();
    }

    private void checkIsPlayServicesAvailable() {

        int isGooglePlayServicesAvailable = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(LeaApp.getInstance());

        if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS || mGoogleApiClient == null) {
            throw new IllegalStateException("Google play services is not connected");
        }
    }

    /**
     * Removes geofence from the location service TODO: call this whenever the geofence expires of
     * is canceled on the server side
     */
    public synchronized void removeGeofence(String geofenceRequestId) {

        checkIsPlayServicesAvailable();

        Log.d(LOG_TAG, String.format("removeGeofence with requestId [%s]", geofenceRequestId));
        // geofence data is no loner needed
        geofenceStorage.removeGeofenceData(geofenceRequestId);
        geofencesToBeRemoved.add(geofenceRequestId);
        // remove geofences, if already connected otherwise will be removed in onConnected
        removeGeofences();
    }

    /**
     * Removes geofences.
     */
    private void removeGeofences() {
        // If there are geofences, then try to remove the geofence, otherwise wait for connection.
        if (!geofencesToBeRemoved.isEmpty()) {

            // remove from geofences to add because we cancel them anyway
            for (Iterator<Geofence> it = geofencesToBeAdded.iterator(); it.hasNext(); ) {
                if (geofencesToBeRemoved.contains(it.next().getRequestId())) {
                    it.remove();
                }
            }

            // remove geofences in location service
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, geofencesToBeRemoved).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status statusCode) {
                            int statusCodeInt = statusCode.getStatusCode();
                            Log.d(LOG_TAG, String.format(
                                    "onRemoveGeofencesByRequestIdsResult with statusCode [%s]", statusCodeInt));
                            if (statusCodeInt == LocationStatusCodes.SUCCESS) {
                                // The result arrives asynchronously. Ids queued after the request
                                // was sent but before this callback are cleared too.
                                geofencesToBeRemoved.clear();
                            } else {
                                for (String geofenceId : geofencesToBeRemoved) {
                                    Log.w(LOG_TAG, String.format(
                                            "geofence with id [%s] was not  removed successfully ",
                                            geofenceId));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Adds geofences.
     */
    private synchronized void addGeofences() {

        // If there are geofences, then add the geofence, otherwise wait until they are set on
        // connection.
        // TODO: check whether it is correct to cancel the request if location service is not
        // available
        if (!geofencesToBeAdded.isEmpty()) {

            // add geofences to location service in order to detect entering
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofencesToBeAdded, geofencesPendingIntent).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status statusCode) {

                            int statusCodeInt = statusCode.getStatusCode();
                            Log.d(LOG_TAG, String.format(
                                    "onAddGeofencesResult with statusCode [%s]", statusCodeInt));
                            if (statusCodeInt == LocationStatusCodes.SUCCESS) {
                                for (Geofence geofence : geofencesToBeAdded) {
                                    String geofenceId = geofence.getRequestId();
                                    Log.d(LOG_TAG,
                                            String.format(
                                                    "geofence with id [%s] was added successfully ",
                                                    geofenceId));
                                }
                                // added, so no longer pending
                                geofencesToBeAdded.clear();

                            } else {
                                for (Geofence geofence : geofencesToBeAdded) {
                                    String geofenceId = geofence.getRequestId();
                                    Log.w(LOG_TAG, String.format(
                                            "geofence with id [%s] was not added successfully ",
                                            geofenceId));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Called when a new location client connects to Location Services.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        Log.d(LOG_TAG, "onConnected()");
        // add geofences in case some were added before get connection, e.g. if directly from server
        addGeofences();
        // remove geofences in case some
        removeGeofences();
    }

    /**
     * Called when the client is temporarily in a disconnected state. This can happen if there is a
     * problem with the remote service (e.g. a crash or resource problem causes it to be killed by
     * the system). When called, all requests have been canceled and no outstanding listeners will
     * be executed.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(LOG_TAG, "onConnectionSuspended(reason: " + cause + "}");
    }

    /**
     * Called when there was an error connecting the client to the service.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, String.format("onConnectionFailed with error code [%s]", connectionResult.getErrorCode()));
    }

    /**
     * Required by the implemented ResultCallback interface; each request passes its own anonymous
     * callback instead.
     */
    @Override
    public void onResult(Status status) {
    }

    /**
     * Prepare a geofence for adding it to the location service
     */
    private Geofence prepareGeofence(GeofenceData geofenceData) {

        // compute valid geofence interval
        String endDateStr = geofenceData.getEndTime();
        // get interval in which the geofence will be valid; an ended one expires at once, since a
        // negative duration would mean never
        long geofenceValidDuration = Math.max(0, dateHelper.getMillisecondUntil(endDateStr));

        // prepare geofence with mandatory properties
        return new Geofence.Builder().setRequestId(geofenceData.getRequestId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(geofenceData.getLatitude(), geofenceData.getLongitude(),
                        geofenceData.getRadius()).setExpirationDuration(geofenceValidDuration)
                .build();
    }
}
