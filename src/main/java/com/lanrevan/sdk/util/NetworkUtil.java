/*
 * Answers whether the device has a connected network, and whether that network is mobile data or
 * Wi-Fi. Each answer comes from a single lookup of the active network.
 */
package com.lanrevan.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
    private static NetworkInfo activeNetwork(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager and a network that exists but isn't connected both count
        // as no network, so every check then answers false.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(final Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isMobileActive(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiActive(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
