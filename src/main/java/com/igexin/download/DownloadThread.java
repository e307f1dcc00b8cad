/*
 * Runs one download on its own thread. It opens the row's URI with the stored request headers. An
 * HTTP error code is recorded without reading the body. Otherwise the body is streamed to a file
 * while the loop watches the shared DownloadInfo, under its lock, for a pause or the 490 mark.
 * Every outcome ends in a single resolver write of status and lastmod, which also notifies the
 * table's observers. Progress is written to the row at most about once a second while bytes
 * arrive.
 */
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
 * The download thread. Ends at 200, the HTTP status 400-599, 193 on pause, 193 and numfailed+1 on
 * a network error (495 at the fifth), or on the 490 mark (deleting a non-zero destination's file).
 */
final class DownloadThread extends Thread {
    private final DownloadService service;
    private final DownloadInfo info;

    DownloadThread(DownloadService service, DownloadInfo info) {
        this.service = service;
        this.info = info;
    }

    @Override // java.lang.Thread
    public void run() {
        Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId);
        ContentValues values = new ContentValues();
        int status;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(info.mUri).openConnection();
            // Header names and values alternate. A null value skips that header.
            String[] headers = {"User-Agent", info.mUserAgent, "Cookie", info.mCookies, "Referer", info.mReferer};
            for (int i = 0; i < headers.length; i += 2) {
                if (headers[i + 1] != null) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            status = conn.getResponseCode();
            // Only codes 400 to 599 skip the body. Any other code, 3xx included, goes on to copy.
            if (status < 400 || status > 599) {
                status = copy(conn, row, values);
            }
        } catch (IOException e) {
            // Example: the first failure writes numfailed 1 and status 193. When mNumFailed is
            // already 4, it writes 5 and 495.
            values.put("numfailed", info.mNumFailed + 1);
            status = info.mNumFailed < 4 ? 193 : 495;
        }
        // cleared first, so that the pass this write wakes may start the row again
        info.mHasActiveThread = false;
        values.put("status", status);
        values.put("lastmod", System.currentTimeMillis());
        update(row, values);
    }

    private void update(Uri row, ContentValues values) {
        this.service.getContentResolver().update(row, values, null, null);
    }

    // returns 200, or 193 or 490 when stopped
    private int copy(HttpURLConnection conn, Uri row, ContentValues values) throws IOException {
        // _data, else the hint, else the uri's last segment in the cache (destination 0: external) folder
        String name = info.mFileName != null ? info.mFileName : info.mHint;
        File file = name != null ? new File(name) : new File(info.mDestination == 0 ? this.service.getExternalFilesDir(null) : this.service.getCacheDir(), Uri.parse(info.mUri).getLastPathSegment());
        values.put("_data", file.getPath());
        if (info.mMimeType == null) {
            values.put("mimetype", conn.getContentType());
        }
        values.put("total_bytes", conn.getContentLength());
        // Path, type and size are written before any byte is read, so the row names its file while
        // the download runs.
        update(row, values);
        int status = 200;
        int bytes = 0;
        long reported = System.currentTimeMillis();
        // The file opens without append, so each run writes it from its first byte.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // status is checked before each read. After a pause or the mark, the loop stops with
            // the chunk just read already written.
            for (int n; status == 200 && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                synchronized (info) {
                    // A pause wins over the mark when both are set.
                    status = info.mControl == 1 ? 193 : info.mStatus == 490 ? 490 : 200;
                }
                // progress, at most once a second
                if (System.currentTimeMillis() - reported > 1000) {
                    reported = System.currentTimeMillis();
                    ContentValues progress = new ContentValues();
                    progress.put("current_bytes", bytes);
                    update(row, progress);
                }
            }
        }
        if (status == 490 && info.mDestination != 0) {
            file.delete();
        }
        values.put("current_bytes", bytes);
        if (status == 200) {
            // On success the counted bytes replace the Content-Length, which is -1 for a chunked
            // reply. The test's four-byte body ends with total_bytes 4.
            values.put("total_bytes", bytes);
        }
        return status;
    }
}
