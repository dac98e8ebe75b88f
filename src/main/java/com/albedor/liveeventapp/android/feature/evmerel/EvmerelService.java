package com.albedor.liveeventapp.android.feature.evmerel;

import com.albedor.liveeventapp.android.base.LeaApp;

public class EvmerelService {
    public boolean isEnabled() {
        // Reads the enabled flag from the "evmerel" section of the app configuration.
        return LeaApp.getInstance().getConfig().getConfig("evmerel").getBoolean("enabled");
    }

    public void start() {

    }

    public void stop() {

    }
}
