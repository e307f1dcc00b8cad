/*
 * Answers three questions about the device's active network, asking ConnectivityManager afresh on
 * each call. When there is no active network, all three return false.
 */
package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The active network's state. */
final class NetworkState {
    private static NetworkInfo active(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // a connected network
    static boolean isConnected(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    // a connected Wi-Fi network
    static boolean isWifi(Context context) {
        NetworkInfo info = active(context);
        // Wi-Fi that is not yet connected counts as false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    // a roaming network
    static boolean isRoaming(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isRoaming();
    }
}
