package com.igexin.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The download thread of one DownloadInfo. Outcomes: 200; the HTTP status for 400-599; 193 when
 * paused (control 1); 193 with numfailed+1 after a network error, 495 at the fifth; and on the 490
 * mark (row deleted) it stops, deleting the file of a non-zero destination.
 */
final class g extends Thread {
    private final DownloadService service;
    private final DownloadInfo info;

    g(DownloadService service, DownloadInfo info) {
        this.service = service;
        this.info = info;
    }

    @Override // java.lang.Thread
    public void run() {
        DownloadInfo info = this.info;
        Uri row = ContentUris.withAppendedId(Downloads.a, info.mId);
        ContentValues values = new ContentValues();
        int status;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(info.mUri).openConnection();
            String[] headers = {"User-Agent", info.mUserAgent, "Cookie", info.mCookies, "Referer", info.mReferer};
            for (int i = 0; i < headers.length; i += 2) {
                if (headers[i + 1] != null) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            status = conn.getResponseCode();
            if (status < 400 || status > 599) {
                status = copy(conn, row, values);
            }
            conn.disconnect();
        } catch (IOException e) {
            values.put("numfailed", info.mNumFailed + 1);
            status = info.mNumFailed + 1 < 5 ? 193 : 495;
        }
        // Cleared first, so the pass that the write below wakes may start the row again.
        info.mHasActiveThread = false;
        values.put("status", status);
        values.put("lastmod", System.currentTimeMillis());
        this.service.getContentResolver().update(row, values, null, null);
    }

    // Copies the body into the file and returns 200, or 193 or 490 when stopped.
    private int copy(HttpURLConnection conn, Uri row, ContentValues values) throws IOException {
        DownloadInfo info = this.info;
        File file;
        if (info.mFileName != null) {
            file = new File(info.mFileName);
        } else if (info.mHint != null) {
            file = new File(info.mHint);
        } else {
            file = new File(info.mDestination == 0 ? this.service.getExternalFilesDir(null) : this.service.getCacheDir(), Uri.parse(info.mUri).getLastPathSegment());
        }
        values.put("_data", file.getPath());
        if (info.mMimeType == null) {
            values.put("mimetype", conn.getContentType());
        }
        values.put("total_bytes", conn.getContentLength());
        this.service.getContentResolver().update(row, values, null, null);
        int status = 200;
        int bytes = 0;
        long reported = System.currentTimeMillis();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                synchronized (info) {
                    if (info.mControl == 1) {
                        status = 193;
                        break;
                    }
                }
                if (info.mStatus == 490) {
                    status = 490;
                    break;
                }
                // progress, at most once a second
                if (System.currentTimeMillis() - reported > 1000) {
                    reported = System.currentTimeMillis();
                    ContentValues progress = new ContentValues();
                    progress.put("current_bytes", bytes);
                    this.service.getContentResolver().update(row, progress, null, null);
                }
            }
        }
        if (status == 490 && info.mDestination != 0) {
            file.delete();
        }
        values.put("current_bytes", bytes);
        if (status == 200) {
            values.put("total_bytes", bytes);
        }
        return status;
    }
}
