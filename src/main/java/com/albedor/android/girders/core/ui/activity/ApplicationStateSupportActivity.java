package com.albedor.android.girders.core.ui.activity;

import android.content.Intent;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.app.ApplicationState;

/**
 * Extension of the {@link ExceptionSafeActivity} that keeps track of the state of the application and notifies the application
 * state service when the activity is paused.
 * 
 */
public abstract class ApplicationStateSupportActivity extends ExceptionSafeActivity {

    private static final String LOG_TAG = "ApplicationStateSupportActivity";

    public static final String APPLICATION_STARTED_ACTION = "girders.application.started";

    @Override
    public void activityResume() {
        // When shutting down, the activity finishes instead of recording itself as current, but
        // super.activityResume still runs below.
        if (GirdersApp.getInstance().isShuttingDown()) {
            // In case the application is shutting down, there is no reason to continue with the execution of the activity.
            finish();
        } else {
            // TERMINATED is the initial state, so the started broadcast fires on the first resume
            // after launch or after a state reset.
            if (GirdersApp.getInstance().getApplicationState() == ApplicationState.TERMINATED) {
                // first activity resumed since the application was terminated
                GirdersApp.getInstance().sendLocalBroadcast(new Intent(APPLICATION_STARTED_ACTION));
            }
            GirdersApp.getInstance().setApplicationState(ApplicationState.RUNNING);
            GirdersApp.getInstance().setCurrentActiveActivity(this);
        }
        super.activityResume();
    }

    @Override
    public void activityPause() {
        Log.d(LOG_TAG, "calling the background service");
        // Null runnables mean only the delayed state check is scheduled and no action is attached.
        GirdersApp.getInstance().executeActionOnAppStateChange(null, null);
        super.activityPause();
    }

}
