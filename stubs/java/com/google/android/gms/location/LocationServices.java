// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// entry points of the location APIs.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApiStandIn();

    private LocationServices() {
    }
}
