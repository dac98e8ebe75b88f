package com.albedor.liveeventapp.android.feature.geofence;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.push_notifications.NotificationHandlingActivity;

/**
 * Connects the GeofenceService to Location Services while the activity is started.
 */
public abstract class GoogleApiClientActivity extends NotificationHandlingActivity {

    private GoogleApiClient googleApiClient;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        // The client is set up first, so onStart finds it even if the rest of onCreate fails.
        GeofenceService geofenceService = LeaApp.getInstance().getGeofenceService();
        // The service is both the connection listener and the holder of this client, so its
        // callbacks refer to the client it was given.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(geofenceService)
                .addOnConnectionFailedListener(geofenceService)
                .build();
        geofenceService.setGoogleApiClient(googleApiClient);

        super.onCreateExceptionSafe(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected after super.onStart and disconnected before super.onStop, so the client is
        // only connected while the activity is started.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }
}
