// Stand-in for Google Play services (com.google.android.gms:play-services-base): the result of
// an API call.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
