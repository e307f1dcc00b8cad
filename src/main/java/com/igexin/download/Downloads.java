package com.igexin.download;

import android.net.Uri;

/**
 * The download table's content URI and the status ranges: 2xx is success, and 2xx or 4xx/5xx
 * ends a download.
 */
public final class Downloads {
    // content://<authority>/download, set by DownloadProvider.a
    public static Uri a;

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || status >= 400 && status < 600;
    }
}
