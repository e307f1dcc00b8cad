package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the active network. */
final class h {
    private static NetworkInfo active(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // true when a network is connected
    static boolean a(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    // true when the active network is Wi-Fi and connected
    static boolean b(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    // true when the active network is roaming
    static boolean c(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isRoaming();
    }
}
