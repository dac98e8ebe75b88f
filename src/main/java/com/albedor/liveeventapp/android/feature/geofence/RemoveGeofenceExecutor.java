/*
 * Handles a removeGeofence command URI by reading its requestId query parameter and asking the
 * shared GeofenceService to remove the geofence with that id.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class RemoveGeofenceExecutor implements CommandExecutor {

    public static final String NAME = "removeGeofence";
    private static final String LOG_TAG = RemoveGeofenceExecutor.class.toString();
    private final GeofenceService geofenceService;

    public RemoveGeofenceExecutor(GeofenceService geofenceService) {
        this.geofenceService = geofenceService;
    }

    @Override
    public void executeCommand(Uri commandUri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
        // When the URI carries no requestId parameter, getQueryParameter yields null, and that
        // null is passed on to the service unchanged.
        String requestId = commandUri.getQueryParameter("requestId");
        geofenceService.removeGeofence(requestId);
    }

}
