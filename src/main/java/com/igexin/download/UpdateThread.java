/*
 * Each pass reads the rows ordered by _id and walks them beside service.downloads as a merge,
 * removing, updating or loading entries. Along the way it notes whether any row keeps the service
 * alive and the soonest retry delay. Those results from the last pass decide, once no request is
 * left, whether an alarm is set and whether the service stops.
 */
package com.igexin.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/** The update thread: each pass matches service.downloads to the rows, by _id, until no update is asked. */
final class UpdateThread extends Thread {
    private final DownloadService service;

    UpdateThread(DownloadService service) {
        this.service = service;
    }

    @Override // java.lang.Thread
    public void run() {
        DownloadService s = this.service;
        boolean keepService = false;
        long wakeUp = Long.MAX_VALUE;
        while (true) {
            synchronized (s) {
                // updateRequested is tested and cleared under the service's lock, and
                // s.updateThread is given up only inside that same block.
                if (!s.updateRequested) {
                    s.updateThread = null;
                    // the earliest retry starts the service again
                    if (wakeUp != Long.MAX_VALUE) {
                        // The same intent and request code make each new alarm replace the earlier
                        // one. wakeUp is a delay, so it is added to the current time.
                        PendingIntent start = PendingIntent.getService(s, 0, new Intent(s, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
                        ((AlarmManager) s.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeUp, start);
                    }
                    if (!keepService) {
                        s.stopSelf();
                    }
                    return;
                }
                s.updateRequested = false;
            }
            long now = System.currentTimeMillis();
            boolean available = NetworkState.isConnected(s);
            boolean roaming = NetworkState.isRoaming(s);
            keepService = false;
            wakeUp = Long.MAX_VALUE;
            Cursor cursor = s.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, "_id");
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast() || i < s.downloads.size()) {
                // Integer.MAX_VALUE marks an exhausted side, so leftover entries are removed and
                // leftover rows are loaded.
                int entryId = i < s.downloads.size() ? ((DownloadInfo) s.downloads.get(i)).mId : Integer.MAX_VALUE;
                int rowId = cursor.isAfterLast() ? Integer.MAX_VALUE : cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                if (entryId < rowId) {
                    // the entry's row is gone
                    s.removeDownload(i);
                    // Neither i nor the cursor moves, so the same row is compared with the entry
                    // now at i.
                    continue;
                }
                if (entryId == rowId) {
                    s.updateDownload(cursor, i, available, roaming, now);
                } else {
                    s.loadDownloadRow(cursor, i, available, roaming, now);
                }
                if (s.needsMediaScan(i) && s.isMediaScannerAvailable()) {
                    s.scanMediaFile(cursor, i);
                }
                // 0: running or waiting; -1: completed
                long delay = s.computeRetryDelay(i, now);
                // Example: delays 0 and 30000 keep the service running. Delays 30000 and 60000
                // only set wakeUp to 30000.
                if (delay == 0 || s.needsCompletionNotice(i)) {
                    keepService = true;
                } else if (delay > 0 && delay < wakeUp) {
                    wakeUp = delay;
                }
                i++;
                cursor.moveToNext();
            }
            cursor.close();
            s.notifier.update();
        }
    }
}
