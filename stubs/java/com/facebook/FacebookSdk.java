// Stand-in for the Facebook Android SDK 4.x (com.facebook:facebook-android-sdk), which cannot be had.
// Only sdkInitialize is called; the stand-in keeps no settings and talks to no server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The real SDK reads its app id from the manifest here; the stand-in needs nothing, so this
     * does nothing.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
