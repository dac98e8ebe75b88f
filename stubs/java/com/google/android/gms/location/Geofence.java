// Stand-in for Google Play services location (com.google.android.gms:play-services-location): a
// circular geofence and its Builder. A negative expiration duration means it never expires, as in
// the real Builder.
package com.google.android.gms.location;

import android.os.SystemClock;

/**
 * Declares geofences and their Builder, which turns a duration into an elapsed-realtime deadline.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationTime = Long.MAX_VALUE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationTime = durationMillis < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + durationMillis;
            return this;
        }

        public Geofence build() {
            // Checks only the request id; the real Builder also requires transitions, region and
            // expiration to be set.
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius,
                    expirationTime);
        }
    }
}
