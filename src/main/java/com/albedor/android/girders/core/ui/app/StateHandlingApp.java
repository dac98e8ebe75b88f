package com.albedor.android.girders.core.ui.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.albedor.android.girders.core.ApplicationStateService;

import java.util.ArrayList;
import java.util.List;

public class StateHandlingApp extends ErrorHandlingApp {

    private static final String LOG_TAG = "BackgroundServiceHandlingApp";

    private ApplicationStateService applicationStateService;

    private List<String> allowedExternalApps = new ArrayList<String>();

    /**
     * TERMINATED initially, so the first activity resume counts as an application start.
     */
    private ApplicationState state = ApplicationState.TERMINATED;

    private ServiceConnection checkBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service runs locally, so its binder gives direct access to the service object.
            ApplicationStateService.LocalBinder binder = (ApplicationStateService.LocalBinder) service;
            // Until this callback runs, executeActionOnAppStateChange only logs an error, so early
            // state checks are lost.
            if(binder != null) {
                applicationStateService = binder.getService();
                if(applicationStateService != null) {
                    // Forwards the list stored before binding, so a setAllowedExternalApps call
                    // made before the connection still takes effect.
                    applicationStateService.setAllowedExternalApps(allowedExternalApps);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            applicationStateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ApplicationStateService.class);
        // The bind is asynchronous; the service reference stays null until onServiceConnected
        // runs.
        bindService(intent, checkBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Once the application state changes to the background state, then the onAppBackgroundRunnable is executed.
     * Once the application state changes to the foreground state, then the onAppForegroundRunnable is executed.
     * The check is delayed by 300 milliseconds.
     *
     * @param onAppBackgroundRunnable Runnable that is executed when application state switches to the background state
     * @param onAppForegroundRunnable Runnable that is executed when application state switches to the foreground state
     */
    public void executeActionOnAppStateChange(Runnable onAppBackgroundRunnable, Runnable onAppForegroundRunnable) {
        // The 300 ms default gives the next activity time to resume, so switching between
        // activities does not register as going to the background.
        executeActionOnAppStateChange(onAppBackgroundRunnable, onAppForegroundRunnable, 300);
    }

    /**
     * Once the application state changes to the background state, then the onAppBackgroundRunnable is executed.
     * Once the application state changes to the foreground state, then the onAppForegroundRunnable is executed.
     *
     * @param onAppBackgroundRunnable Runnable that is executed when application state switches to the background state
     * @param onAppForegroundRunnable Runnable that is executed when application state switches to the foreground state
     * @param delayCheckMillis Number of milliseconds the check of the application state is delayed
     */
    public void executeActionOnAppStateChange(Runnable onAppBackgroundRunnable, Runnable onAppForegroundRunnable, long delayCheckMillis) {
        if(applicationStateService != null) {
            applicationStateService.executeDelayed(onAppBackgroundRunnable, onAppForegroundRunnable, delayCheckMillis);
        } else {
            Log.e(LOG_TAG, "Application background check service is not bound!");
        }
    }

    /**
     * Sets the allowed external apps and forwards them to the application state service, if it is bound.
     *
     * @param allowedExternalApps List of the allowed external apps.
     */
    public void setAllowedExternalApps(List<String> allowedExternalApps) {
        // The list is stored by reference, not copied; later changes by the caller are visible
        // here.
        this.allowedExternalApps = allowedExternalApps;
        if(applicationStateService != null) {
            applicationStateService.setAllowedExternalApps(allowedExternalApps);
        }
    }

    public boolean isShuttingDown() {
        return ApplicationState.SHUTTING_DOWN.equals(state);
    }

    public void shutDownApp() {
        state = ApplicationState.SHUTTING_DOWN;
        // This requires a current activity; other activities see the SHUTTING_DOWN state on resume
        // and finish themselves.
        getCurrentActiveActivity().finish();
    }

    public void setApplicationState(ApplicationState state) {
        this.state = state;
    }

    public ApplicationState getApplicationState() {
        return state;
    }

}
