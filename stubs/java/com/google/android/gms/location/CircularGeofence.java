// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// Geofence that Geofence.Builder builds, and that GeofencingEvent hands back (with its id only).
package com.google.android.gms.location;

import android.os.SystemClock;

/**
 * Holds a built geofence's settings; hasExpired compares the elapsed-realtime clock with the
 * deadline that Geofence.Builder computed.
 */
final class CircularGeofence implements Geofence {

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationTime;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude,
                     float radius, long expirationTime) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    boolean hasExpired() {
        return SystemClock.elapsedRealtime() >= expirationTime;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " transitions:" + transitionTypes + " " + latitude + ", "
                + longitude + " " + radius + "m]";
    }
}
