// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service that
// the app subclasses to receive push messages. A plain Service; no message arrives on its own, a
// test or run builds a RemoteMessage and calls onMessageReceived on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
