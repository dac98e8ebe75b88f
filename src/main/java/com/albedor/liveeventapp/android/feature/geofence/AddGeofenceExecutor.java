/*
 * Handles the web-app command that registers a geofence. It asks the hosting activity for location
 * permission, and once permission is held it reads the geofence fields from the command URI and
 * passes them to GeofenceService. If permission is already granted, the geofence is added at once.
 * Otherwise the inner listener does the same parse-and-add when the permission result arrives, or
 * shows a toast if permission is denied.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.permissions.PermissionHandlingActivity;
import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command executor for adding geofences.
 */
public class AddGeofenceExecutor implements CommandExecutor {

    public static final String NAME = "addGeofence";
    private static final String LOG_TAG = AddGeofenceExecutor.class.toString();

    private final GeofenceService geofenceService;
    private final Activity activity;

    public AddGeofenceExecutor(GeofenceService geofenceService, Activity activity) {
        this.geofenceService = geofenceService;
        this.activity = activity;
    }


    @Override
    public void executeCommand(Uri commandUri) {
        // Only an activity that can request permissions is used; for any other activity, or none,
        // the command does nothing.
        if (activity != null && activity instanceof PermissionHandlingActivity) {
            PermissionHandlingActivity permissionHandlingActivity = (PermissionHandlingActivity) activity;

            GeofencePermissionListener geofencePermissionListener = new GeofencePermissionListener(commandUri, permissionHandlingActivity);
            // When this returns false, the geofence is added only from geofencePermissionListener.
            boolean canExecuteNow = permissionHandlingActivity.isPermissionGiven(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1212,
                    geofencePermissionListener);

            if (canExecuteNow) {
                // execute now if permission is already given
                GeofenceData geofenceData = parseCommandUri(commandUri);
                geofenceService.addGeofence(geofenceData);
            }
        }
    }

    private GeofenceData parseCommandUri(Uri commandUri) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
        GeofenceData geofenceData = new GeofenceData();
        geofenceData.setRequestId(commandUri.getQueryParameter("requestId"));
        // Double.valueOf and Float.valueOf throw on a missing or non-numeric parameter, e.g.
        // latitude=abc, so the geofence is then neither saved nor added.
        geofenceData.setLatitude(Double.valueOf(commandUri.getQueryParameter("latitude")));
        geofenceData.setLongitude(Double.valueOf(commandUri.getQueryParameter("longitude")));
        geofenceData.setRadius(Float.valueOf(commandUri.getQueryParameter("radius")));
        // Start and end times are kept as strings; GeofenceService and GeofenceStorage later parse
        // them with DateHelper in yyyyMMddHHmm form.
        geofenceData.setStartTime(commandUri.getQueryParameter("startTime"));
        geofenceData.setEndTime(commandUri.getQueryParameter("endTime"));
        return geofenceData;
    }

    private class GeofencePermissionListener implements PermissionHandlingActivity.PermissionResultListener {

        private Uri commandUri;
        private PermissionHandlingActivity activity;

        public GeofencePermissionListener(Uri commandUri, PermissionHandlingActivity activity) {
            this.commandUri = commandUri;
            this.activity = activity;
        }

        @Override
        public void onPermissionResult(boolean locationEnabled) {
            if (locationEnabled) {
                GeofenceData geofenceData = parseCommandUri(commandUri);
                geofenceService.addGeofence(geofenceData);
            } else {
                Toast.makeText(activity, activity.getString(R.string.location_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }
}
