package com.igexin.download;

import android.database.ContentObserver;

/** Wakes DownloadService on changes under Downloads.CONTENT_URI (with no Handler: on the changing thread). */
final class DownloadObserver extends ContentObserver {
    private final DownloadService service;

    DownloadObserver(DownloadService service) {
        // No Handler is given.
        super(null);
        this.service = service;
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean selfChange) {
        // Every change, the service's own writes included, asks for another pass.
        this.service.startUpdater();
    }
}
