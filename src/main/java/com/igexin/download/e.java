package com.igexin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;

/**
 * The notifications of DownloadService: progress for running entries whose visibility is not 2,
 * and once for each completed entry with visibility 1, whether it completed or failed.
 */
final class e {
    private final DownloadService service;
    private final NotificationManager manager;
    // ids of the notifications shown after the last pass
    private HashSet<Integer> shown = new HashSet<>();

    e(DownloadService service) {
        this.service = service;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            this.manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    // Called by the update thread after each pass; cancels what no longer shows.
    void a() {
        HashSet<Integer> now = new HashSet<>();
        for (Object o : this.service.downloads) {
            DownloadInfo info = (DownloadInfo) o;
            boolean running = info.mStatus == 192 && info.mVisibility != 2;
            if (!running && !info.hasCompletionNotification()) {
                continue;
            }
            now.add(info.mId);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this.service, "downloads") : new Notification.Builder(this.service);
            builder.setContentTitle(Uri.parse(info.mUri).getLastPathSegment());
            if (running) {
                builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setProgress(info.mTotalBytes, info.mCurrentBytes, info.mTotalBytes <= 0);
            } else if (!info.mNotice) {
                info.mNotice = true;
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(Downloads.isStatusSuccess(info.mStatus) ? "Download complete" : "Download failed");
            } else {
                continue;
            }
            this.manager.notify(info.mId, builder.build());
        }
        this.shown.removeAll(now);
        for (int id : this.shown) {
            this.manager.cancel(id);
        }
        this.shown = now;
    }
}
