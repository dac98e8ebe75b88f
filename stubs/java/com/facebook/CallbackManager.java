// Stand-in for the Facebook Android SDK 4.x: routes activity results to the callbacks registered
// with it (see internal.CallbackManagerImpl). Unknown request codes are ignored.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
