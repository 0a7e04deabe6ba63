/*
 * Static connectivity checks through ConnectivityManager: whether any active network is both
 * connected and available, and whether a Wi-Fi network is connected.
 */
package com.taltero.mobile.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /**
     * Tests whether a network connection is available.
     *
     * @param context the application context
     * @return true if network connection is available, false otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        assert context != null;

        // Goes through the application context, so any Context, such as an Activity, can be passed
        // in. No active network, or no ConnectivityManager, gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnected() && nwInfo.isAvailable();
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isNetworkTypeConnected(Context context, int type) {
        // Unlike isNetworkAvailable, this uses the given context directly and checks only that the
        // network is connected, not that it is available.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private NetworkUtils() {}
}
