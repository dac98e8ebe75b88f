/*
 * Adds broadcast handling to each resume and pause. Receivers declared on the activity are set up
 * through the injected BroadcastReceivers before the superclass resume runs, and they are
 * unregistered on pause. After resume, an action string stored in the launching intent under the
 * resume key is sent once as a local broadcast.
 */
package com.albedor.android.girders.core.ui.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.common.BroadcastReceivers;

/**
 * Extends the {@link ApplicationStateSupportActivity} to support broadcast handling.
 */
public class BroadcastSupportActivity extends ApplicationStateSupportActivity {

    public static final String BROADCAST_RESUME_INTENT_KEY = "girders.activity.broadcast.resume";

    @Inject
    private BroadcastReceivers broadcastReceivers;

    @Override
    public void activityResume() {
        broadcastReceivers.processAnnotations(this);
        super.activityResume();
    }

    @Override
    public void activityPostResume() {
        if(getIntent() != null) {
            String broadcastValue = getIntent().getStringExtra(BROADCAST_RESUME_INTENT_KEY);
            if (broadcastValue != null) {
                GirdersApp.getInstance().sendLocalBroadcast(new Intent(broadcastValue));
                // Removing the extra stops the same broadcast from being sent again on later
                // resumes of this activity.
                getIntent().removeExtra(BROADCAST_RESUME_INTENT_KEY);
            }
        }

        super.activityPostResume();
    }

    @Override
    public void activityPause() {
        broadcastReceivers.unregisterReceivers(this);
        super.activityPause();
    }

}
