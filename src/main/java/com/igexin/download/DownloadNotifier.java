/*
 * Posts and cancels system notifications from the service's download list. Each update call builds
 * the set of row ids that should be showing, posts the running and newly completed ones, and
 * cancels whatever the previous call showed that is no longer in the set; shown carries that set
 * from one call to the next.
 */
package com.igexin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;

/** The notifications of DownloadService's downloads, one per row id. */
final class DownloadNotifier {
    private final DownloadService service;
    private final NotificationManager manager;
    private HashSet<Integer> shown = new HashSet<>();

    DownloadNotifier(DownloadService service) {
        this.service = service;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later do not post a notification without a valid channel, so the
        // "downloads" channel named by the builder below is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    // progress while running (visibility not 2); once when completed (visibility 1); else cancel
    void update() {
        HashSet<Integer> now = new HashSet<>();
        for (Object o : this.service.downloads) {
            DownloadInfo info = (DownloadInfo) o;
            boolean running = info.mStatus == 192 && info.mVisibility != 2;
            if (running || info.hasCompletionNotification()) {
                now.add(info.mId);
                // A completed row is posted only while mNotice is false, but it stays in now, so
                // later calls neither repost nor cancel its notification.
                if (running || !info.mNotice) {
                    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this.service, "downloads") : new Notification.Builder(this.service);
                    b.setContentTitle(Uri.parse(info.mUri).getLastPathSegment());
                    if (running) {
                        // A total of 0 or -1 makes the progress bar indeterminate.
                        b.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setProgress(info.mTotalBytes, info.mCurrentBytes, info.mTotalBytes <= 0);
                    } else {
                        info.mNotice = true;
                        b.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(Downloads.isStatusSuccess(info.mStatus) ? "Download complete" : "Download failed");
                    }
                    this.manager.notify(info.mId, b.build());
                }
            }
        }
        // Example: with shown {1, 2} and now {2, 3}, only {1} is left, so id 1 is cancelled and
        // shown becomes {2, 3}.
        this.shown.removeAll(now);
        for (int id : this.shown) {
            this.manager.cancel(id);
        }
        this.shown = now;
    }
}
