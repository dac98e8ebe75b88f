package com.albedor.android.girders.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.inject.Inject;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.encryption.PRNGFixes;
import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;
import com.albedor.android.girders.core.ui.app.ContextApp;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;
import com.albedor.android.girders.core.ui.common.BroadcastReceivers;
import com.typesafe.config.Config;

/**
 * Base class for application.
 */
public class GirdersApp extends StateHandlingApp {
    private static final String LOG_TAG = "GirdersApp";
    //fields
    @Inject
    private BroadcastReceivers broadcastReceivers;
    private String version = null;
    private Config config = null;
    private SharedPreferencesStorage sharedPreferencesStorage;

    /**
     * Constructor of {@code GirdersApp}. See {@code ContextApp} for more information.
     */
    public GirdersApp() {
        // create a SharedPreferencesStorage instance at start
        sharedPreferencesStorage = new SharedPreferencesStorage();
    }

    public void onCreate() {
        super.onCreate();
        // Runs right after the base onCreate so the random number fixes are in place before later
        // code uses SecureRandom.
        implementSecurityFixes();
    }

    /**
     * Security fixes
     */
    public void implementSecurityFixes() {
        //fix for the Java.SecureRandom
        PRNGFixes.apply();
    }

    /**
     * Gets get broadcast receivers.
     *
     * @return the broadcast receivers
     */
    public static BroadcastReceivers broadcastReceivers() {
        // Throws ClassCastException if the running application is not a GirdersApp.
        return getInstance().broadcastReceivers;
    }

    /**
     * Gets a modifiable instance of this application.
     * {@link ContextApp#getInstance()}.
     *
     * @return The instance of this application.
     */
    public static GirdersApp getInstance() {
        return (GirdersApp) ContextApp.getInstance();
    }

    /**
     * Gets the version of the application.
     *
     * @return the version, null if it could not be retrieved
     */
    public String getVersion() {
        // A failed lookup leaves version null, so the lookup is retried on the next call.
        if (version == null) {
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = null;
                Log.d(LOG_TAG, "Can not retrive app version !!!");
            }
        }
        return version;
    }

    /**
     * Gets the application configuration for the current run type {@see ConfigurationFactory#load()}.
     *
     * @return Configuration matching current run type.
     */
    public synchronized Config getConfig() {
        // Synchronized so concurrent first calls load the configuration only once.
        if (config == null) {
            config = ConfigurationFactory.load();
        }
        return config;
    }

    /**
     * Reloads application configuration from the source. Needed if the configuration was changed in runtime.
     */
    public synchronized void refreshConfig() {
        // Both the local and the factory caches are cleared, so the next getConfig reads from the
        // source again.
        config = null;
        ConfigurationFactory.clearCachedConfigurations();
    }

    /**
     * @return the shared preferences storage
     */
    public SharedPreferencesStorage getSharedPreferencesStorage() {
        return sharedPreferencesStorage;
    }

    /**
     * Detects whether application is in background
     *
     * @return true if it is, otherwise false
     */
    @Deprecated
    public static boolean isApplicationSentToBackground(final Context context) {
        return ApplicationStateService.isApplicationSentToBackground(context);
    }
}
