// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which cannot be had.
// getToken returns this installation's push token: a random UUID made on first use and kept for
// the life of the process. Nothing is registered with a server.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Never null here, unlike the real one.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
