package com.albedor.android.girders.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albedor.android.girders.core.GirdersApp;

/**
 * Network connectivity helpers. Needs the ACCESS_NETWORK_STATE permission.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * @return true if the device has an active, connected network
     */
    public static boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) GirdersApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; that gives false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Connected, not merely available, so a network still connecting counts as no connection.
        return ni != null && ni.isConnected();
    }
}
