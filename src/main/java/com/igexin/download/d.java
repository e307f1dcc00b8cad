package com.igexin.download;

import android.database.ContentObserver;

/**
 * Watches Downloads.a for DownloadService. With no Handler, onChange runs on the thread that made
 * the change.
 */
final class d extends ContentObserver {
    private final DownloadService service;

    d(DownloadService service) {
        super(null);
        this.service = service;
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean selfChange) {
        this.service.startUpdater();
    }
}
