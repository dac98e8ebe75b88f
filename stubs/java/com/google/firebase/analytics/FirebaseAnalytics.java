// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which cannot be had.
// logEvent sends nothing: it records each event with a copy of its parameters, one instance per
// application, so that a test can read them (getLoggedEvents).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {

    private static final Map<Context, FirebaseAnalytics> INSTANCES = new WeakHashMap<>();

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        synchronized (INSTANCES) {
            FirebaseAnalytics instance = INSTANCES.get(context.getApplicationContext());
            if (instance == null) {
                instance = new FirebaseAnalytics();
                INSTANCES.put(context.getApplicationContext(), instance);
            }
            return instance;
        }
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            // Keeps every name as given; the real logEvent checks names and drops invalid events.
            loggedEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Stand-in only: the events logged so far, oldest first, as (name, parameters). */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
