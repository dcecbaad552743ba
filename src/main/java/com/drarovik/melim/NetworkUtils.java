/*
 * Reports through ConnectivityManager whether the active network is connected, and whether it is
 * Wi-Fi.
 */
package com.drarovik.melim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state checks.
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Only an active, connected network of TYPE_WIFI counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when the service is missing or when no network is active.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
