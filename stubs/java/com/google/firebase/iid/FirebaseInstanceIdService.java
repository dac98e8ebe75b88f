// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the service that the app
// subclasses to hear of a new token. A plain Service; nothing calls onTokenRefresh on its own,
// a test or run calls it on the service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
