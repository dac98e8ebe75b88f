// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// which cannot be had: status codes of location calls.
package com.google.android.gms.location;

public final class LocationStatusCodes {

    public static final int SUCCESS = 0;

    private LocationStatusCodes() {
    }
}
