// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// device's geofencing, behind LocationServices.GeofencingApi. It keeps, per application, the
// geofences registered through addGeofences with their PendingIntent (a geofence added again under
// the same request id replaces the old one; removeGeofences drops them by id) and answers each
// call with a success Status. There is no location: a test or run makes the device report a
// transition with triggerTransition, which fires the registered PendingIntents with the extras
// that GeofencingEvent.fromIntent reads. Like the real API, calls need a connected client and the
// ACCESS_FINE_LOCATION permission; expired geofences are dropped.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingApiStandIn implements GeofencingApi {

    private static final class Registration {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;

        Registration(CircularGeofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    // application context -> request id -> registration
    private final Map<Context, Map<String, Registration>> registrations = new WeakHashMap<>();

    GeofencingApiStandIn() {
    }

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                              PendingIntent pendingIntent) {
        checkCanCall(client);
        synchronized (registrations) {
            Map<String, Registration> registered = registeredFor(client.getContext());
            // No limit on the count here; the real service refuses more than 100 geofences per app
            // with a failure status.
            for (Geofence geofence : geofences) {
                registered.put(geofence.getRequestId(),
                        new Registration((CircularGeofence) geofence, pendingIntent));
            }
        }
        return new PendingResult<>(new Status(LocationStatusCodes.SUCCESS));
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        checkCanCall(client);
        synchronized (registrations) {
            registeredFor(client.getContext()).keySet().removeAll(geofenceRequestIds);
        }
        return new PendingResult<>(new Status(LocationStatusCodes.SUCCESS));
    }

    /** Stand-in only: the geofences that the app of this context has registered and that have not expired. */
    public List<Geofence> getRegisteredGeofences(Context context) {
        List<Geofence> geofences = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registeredFor(context).values()) {
                geofences.add(registration.geofence);
            }
        }
        return geofences;
    }

    /**
     * Stand-in only: the device reports that it made this transition (e.g.
     * Geofence.GEOFENCE_TRANSITION_ENTER) for the geofences with these request ids. Each registered,
     * unexpired one that asked for the transition is reported; the ids reported with one
     * PendingIntent go in one event. Returns how many geofences were reported.
     */
    public int triggerTransition(Context context, int transition, String... requestIds) {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<>();
        synchronized (registrations) {
            Map<String, Registration> registered = registeredFor(context);
            for (String requestId : requestIds) {
                Registration registration = registered.get(requestId);
                if (registration == null || (registration.geofence.getTransitionTypes() & transition) == 0) {
                    continue;
                }
                ArrayList<String> ids = byIntent.get(registration.pendingIntent);
                if (ids == null) {
                    ids = new ArrayList<>();
                    byIntent.put(registration.pendingIntent, ids);
                }
                ids.add(requestId);
            }
        }
        int reported = 0;
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, fillIn);
                reported += entry.getValue().size();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can no longer be told: its geofences go away.
                synchronized (registrations) {
                    registeredFor(context).keySet().removeAll(entry.getValue());
                }
            }
        }
        return reported;
    }

    private void checkCanCall(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (client.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs the ACCESS_FINE_LOCATION permission.");
        }
    }

    private Map<String, Registration> registeredFor(Context context) {
        Context application = context.getApplicationContext();
        Map<String, Registration> registered = registrations.get(application);
        if (registered == null) {
            registered = new LinkedHashMap<>();
            registrations.put(application, registered);
        }
        for (Iterator<Registration> it = registered.values().iterator(); it.hasNext(); ) {
            if (it.next().geofence.hasExpired()) {
                it.remove();
            }
        }
        return registered;
    }
}
