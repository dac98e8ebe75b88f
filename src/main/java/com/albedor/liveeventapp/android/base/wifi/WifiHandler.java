package com.albedor.liveeventapp.android.base.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Gives information about the wifi connection.
 */
public class WifiHandler {
    
    private Context context;

    public WifiHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns the SSID name of the connected WIFI, or null if WIFI is not connected.
     */
    private String obtainConnectedSSID() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssidName = null;

        // getNetworkInfo yields null on devices without wifi, which counts as not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
            // An empty SSID is treated as not connected and leaves the result null.
            if (currentWifiInfo != null && !currentWifiInfo.getSSID().equals("")) {
                // strip the surrounding quotes
                ssidName = currentWifiInfo.getSSID().replaceAll("^\"|\"$", "");
            }
        }
        return ssidName;
    }

    /**
     * Checks if is connected to a certain SSID.
     * 
     * @param desiredSSID
     *            the desired SSID
     * @return true, if is connected to desired ssid
     */
    public boolean isConnectedToDesiredSSID(String desiredSSID) {
        // Calling equals on the desired value keeps a null connected SSID from throwing, but a
        // null desiredSSID throws.
        return desiredSSID.equals(obtainConnectedSSID());
    }
}
