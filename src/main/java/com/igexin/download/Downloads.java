package com.igexin.download;

import android.net.Uri;

/** The download table's URI; statuses 2xx succeed, and 2xx, 4xx and 5xx end a download. */
public final class Downloads {
    // content://<authority>/download, set by DownloadProvider.setAuthority
    public static Uri CONTENT_URI;

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusCompleted(int status) {
        // So 490 and 495 end a download, while 190, 192 and 193 do not.
        return isStatusSuccess(status) || status >= 400 && status < 600;
    }
}
