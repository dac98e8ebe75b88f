/*
 * Keeps a static reference to the application so code without a Context can reach it. It also
 * tracks the activity most recently marked active and sends local broadcasts through
 * LocalBroadcastManager.
 */
package com.albedor.android.girders.core.ui.app;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;

public class ContextApp extends Application {

    private static ContextApp instance;

    private ApplicationStateSupportActivity currentActiveActivity;

    public ContextApp() {
        // Only the first instance constructed is stored, and getInstance returns null until that
        // happens.
        if (instance == null) {
            instance = this;
        }
    }

    public static ContextApp getInstance() {
        return instance;
    }

    public ApplicationStateSupportActivity getCurrentActiveActivity() {
        return currentActiveActivity;
    }

    public void setCurrentActiveActivity(ApplicationStateSupportActivity currentActiveActivity) {
        this.currentActiveActivity = currentActiveActivity;
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }
}
