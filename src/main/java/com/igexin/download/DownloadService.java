/*
 * Keeps an in-memory list of DownloadInfo entries that mirrors rows of the Downloads provider and
 * starts a DownloadThread for each row that is allowed to run. onCreate builds the list, registers
 * a DownloadObserver on Downloads.CONTENT_URI, and creates the notifier. Each onStart call goes
 * through startUpdater, which starts one UpdateThread under the service lock. The per-row methods
 * take a cursor and a list index, so callers must keep cursor positions and list indexes in step.
 * loadDownloadRow and updateDownload both cap concurrent work at SdkDownLoader.maxDownloads rows
 * with status 192 and write status changes back to the provider.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends Service {
    static boolean sInitialized = false;
    /**
     * Held as a plain Object and used only through reflection in scanMediaFile. onCreate sets it
     * to null, and scanning is attempted only while it is non-null.
     */
    Object mediaScanner;
    DownloadNotifier notifier;
    boolean paused;
    private DownloadObserver observer;
    /**
     * Holds DownloadInfo entries by position. loadDownloadRow inserts at an index and
     * removeDownload removes one, so every index-based method depends on that ordering.
     */
    ArrayList downloads = null;
    /**
     * Set to true under the service lock on every startUpdater call, including calls that find a
     * thread already running.
     */
    boolean updateRequested = false;
    /**
     * Scratch buffers for readStringColumn. They are created lazily and reused across calls, so
     * readStringColumn is not reentrant.
     */
    CharArrayBuffer copyBuffer = null;
    CharArrayBuffer cachedBuffer = null;

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        try {
            // The list is built by reflection. If that fails, a plain ArrayList is used.
            this.downloads = (ArrayList) Class.forName("com.google.android.collect.Lists").getMethod("newArrayList", new Class[0]).invoke(null, new Object[0]);
        } catch (Exception e) {
            this.downloads = new ArrayList();
        }
        this.observer = new DownloadObserver(this);
        // Runs only while Downloads.CONTENT_URI is null, and comes before the observer is registered on that
        // Uri.
        if (Downloads.CONTENT_URI == null) {
            DownloadProvider.setAuthority("downloads." + getPackageName());
        }
        // The true flag also delivers changes for descendant Uris, such as single rows appended
        // with ContentUris.withAppendedId.
        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, this.observer);
        this.mediaScanner = null;
        this.paused = false;
        this.notifier = new DownloadNotifier(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Unregistering here stops observer callbacks from reaching a destroyed service.
        getContentResolver().unregisterContentObserver(this.observer);
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startUpdater();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent i) {
        // Binding always fails, so the service can only be driven through start requests.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    final void startUpdater() {
        // Under the service lock, a new UpdateThread starts only when updateThread is null. Otherwise only
        // updateRequested is set.
        synchronized (this) {
            this.updateRequested = true;
            if (this.updateThread == null) {
                this.updateThread = new UpdateThread(this);
                this.updateThread.start();
            }
        }
    }

    /**
     * Read and written only inside the synchronized block of startUpdater.
     */
    UpdateThread updateThread;

    /**
     * Returns -1 for completed statuses, 0 when the row should be handled now (status other than
     * 193, or no failures yet), otherwise the milliseconds left until restartTime. For example,
     * with restartTime 5000, now 3000 gives 2000, while now 6000 gives 0.
     */
    public long computeRetryDelay(int index, long now) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        if (Downloads.isStatusCompleted(info.mStatus)) {
            return -1L;
        }
        if (info.mStatus != 193) {
            return 0L;
        }
        if (info.mNumFailed == 0) {
            return 0L;
        }
        long when = info.restartTime();
        return when > now ? when - now : 0L;
    }

    final void loadDownloadRow(Cursor cursor, int index, boolean available, boolean roaming, long now) {
        // The method column packs two values: the low 28 bits (268435455 is 2^28-1) become the
        // retry-after value, and the bits above become the redirect count. For example, 0x20000005
        // gives retry-after 5 and redirect count 2.
        int methodRet = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        DownloadInfo info = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("uri")), cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1, cursor.getString(cursor.getColumnIndexOrThrow("hint")), cursor.getString(cursor.getColumnIndexOrThrow("_data")), cursor.getString(cursor.getColumnIndexOrThrow("mimetype")), cursor.getInt(cursor.getColumnIndexOrThrow("destination")), cursor.getInt(cursor.getColumnIndexOrThrow("visibility")), cursor.getInt(cursor.getColumnIndexOrThrow("control")), cursor.getInt(cursor.getColumnIndexOrThrow("status")), cursor.getInt(cursor.getColumnIndexOrThrow("numfailed")), methodRet & 268435455, methodRet >> 28, cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")), cursor.getLong(cursor.getColumnIndexOrThrow("createmod")), cursor.getString(cursor.getColumnIndexOrThrow("extras")), cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")), cursor.getString(cursor.getColumnIndexOrThrow("useragent")), cursor.getString(cursor.getColumnIndexOrThrow("referer")), cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")), cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")), cursor.getString(cursor.getColumnIndexOrThrow("etag")), cursor.getString(cursor.getColumnIndexOrThrow("data_1")), cursor.getString(cursor.getColumnIndexOrThrow("data_2")), cursor.getString(cursor.getColumnIndexOrThrow("data_3")), cursor.getString(cursor.getColumnIndexOrThrow("data_4")), cursor.getString(cursor.getColumnIndexOrThrow("data_5")), cursor.getString(cursor.getColumnIndexOrThrow("data_6")), cursor.getString(cursor.getColumnIndexOrThrow("data_7")), cursor.getString(cursor.getColumnIndexOrThrow("data_8")), cursor.getString(cursor.getColumnIndexOrThrow("data_9")), cursor.getLong(cursor.getColumnIndexOrThrow("data_10")), cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")), cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
        // Inserting at the index shifts every later entry up by one.
        this.downloads.add(index, info);
        if (info.canUseNetwork(available, roaming)) {
            String netType = info.mData9;
            // Rows whose mData9 is "wifi" are skipped while NetworkState.isWifi(this) is false, and nothing is
            // written back.
            if ("wifi".equals(netType) && !NetworkState.isWifi(this)) {
                return;
            }
            if (info.isReadyToStart(now)) {
                // a free slot exists while fewer than SdkDownLoader.maxDownloads downloads are running
                boolean hasFreeSlot = false;
                Cursor areFreeSlots = getContentResolver().query(Downloads.CONTENT_URI, new String[]{"_id"}, "status == '192'", null, null);
                // A null cursor leaves hasFreeSlot false, so the row is treated as having no slot
                // and is set to 190.
                if (areFreeSlots != null) {
                    hasFreeSlot = areFreeSlots.getCount() < SdkDownLoader.maxDownloads;
                    areFreeSlots.close();
                }
                if (!hasFreeSlot) {
                    // Status 190 is written only when it changes, which avoids a provider update
                    // on every pass. No thread is started in either case.
                    if (info.mStatus != 190) {
                        info.mStatus = 190;
                        ContentValues flow = new ContentValues();
                        flow.put("status", Integer.valueOf(info.mStatus));
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), flow, null, null);
                        return;
                    }
                    return;
                }
                // mHasActiveThread keeps a second thread from starting for an entry that already
                // has one.
                if (!info.mHasActiveThread) {
                    // Status 192 is stored before the thread starts, so later slot queries count
                    // this row.
                    if (info.mStatus != 192) {
                        info.mStatus = 192;
                        ContentValues flow2 = new ContentValues();
                        flow2.put("status", Integer.valueOf(info.mStatus));
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), flow2, null, null);
                    }
                    DownloadThread thread = new DownloadThread(this, info);
                    // The flag is set before start so that no later pass can start a duplicate
                    // thread in the meantime.
                    info.mHasActiveThread = true;
                    thread.start();
                    info.mNotice = false;
                }
            }
        }
    }

    /**
     * Calls scanFile(String, String) on mediaScanner by reflection with the entry's file name and
     * MIME type. Any exception is swallowed and yields false. mMediaScanned is set on success, but
     * the scanned column is written only when a cursor is given.
     */
    public boolean scanMediaFile(Cursor cursor, int index) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        synchronized (this) {
            if (this.mediaScanner != null) {
                try {
                    this.mediaScanner.getClass().getMethod("scanFile", String.class, String.class).invoke(this.mediaScanner, info.mFileName, info.mMimeType);
                    info.mMediaScanned = true;
                    if (cursor != null) {
                        ContentValues flow = new ContentValues();
                        flow.put("scanned", (Integer) 1);
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), flow, null, null);
                    }
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    /**
     * Refreshes an existing entry in place from the cursor row, then applies the same network,
     * wifi and slot rules as loadDownloadRow, using isReadyToRestart in place of isReadyToStart.
     */
    final void updateDownload(Cursor cursor, int index, boolean available, boolean roaming, long now) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        info.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        info.mUri = readStringColumn(info.mUri, cursor, cursor.getColumnIndexOrThrow("uri"));
        info.mNoIntegrity = cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1;
        info.mHint = readStringColumn(info.mHint, cursor, cursor.getColumnIndexOrThrow("hint"));
        info.mFileName = readStringColumn(info.mFileName, cursor, cursor.getColumnIndexOrThrow("_data"));
        info.mMimeType = readStringColumn(info.mMimeType, cursor, cursor.getColumnIndexOrThrow("mimetype"));
        info.mDestination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        info.mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        // mControl is the only field written while holding the entry's own monitor.
        synchronized (info) {
            info.mControl = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }
        info.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        info.mNumFailed = cursor.getInt(cursor.getColumnIndexOrThrow("numfailed"));
        int retryRedirect = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        // Same 28-bit split of the method column as in loadDownloadRow.
        info.mRetryAfter = 268435455 & retryRedirect;
        info.mRedirectCount = retryRedirect >> 28;
        info.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        info.mCreateMod = cursor.getLong(cursor.getColumnIndexOrThrow("createmod"));
        info.mCookies = readStringColumn(info.mCookies, cursor, cursor.getColumnIndexOrThrow("cookiedata"));
        info.mExtras = readStringColumn(info.mExtras, cursor, cursor.getColumnIndexOrThrow("extras"));
        info.mUserAgent = readStringColumn(info.mUserAgent, cursor, cursor.getColumnIndexOrThrow("useragent"));
        info.mReferer = readStringColumn(info.mReferer, cursor, cursor.getColumnIndexOrThrow("referer"));
        info.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
        info.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
        info.mETag = readStringColumn(info.mETag, cursor, cursor.getColumnIndexOrThrow("etag"));
        if (info.canUseNetwork(available, roaming)) {
            String netType = info.mData9;
            if ("wifi".equals(netType) && !NetworkState.isWifi(this)) {
                return;
            }
            if (info.isReadyToRestart(now)) {
                boolean hasFreeSlot = false;
                Cursor areFreeSlots = getContentResolver().query(Downloads.CONTENT_URI, new String[]{"_id"}, "status == '192'", null, null);
                if (areFreeSlots != null) {
                    hasFreeSlot = areFreeSlots.getCount() < SdkDownLoader.maxDownloads;
                    areFreeSlots.close();
                }
                if (!hasFreeSlot) {
                    if (info.mStatus != 190) {
                        info.mStatus = 190;
                        ContentValues flow = new ContentValues();
                        flow.put("status", Integer.valueOf(info.mStatus));
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), flow, null, null);
                        return;
                    }
                    return;
                }
                if (!info.mHasActiveThread) {
                    // Unlike loadDownloadRow, status 192 is written here even when the entry
                    // already has it.
                    info.mStatus = 192;
                    ContentValues flow2 = new ContentValues();
                    flow2.put("status", Integer.valueOf(info.mStatus));
                    getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), flow2, null, null);
                    DownloadThread thread = new DownloadThread(this, info);
                    info.mHasActiveThread = true;
                    thread.start();
                    info.mNotice = false;
                }
            }
        }
    }

    // Returns the old string instance when the column still holds the same text, avoiding a new allocation.
    private String readStringColumn(String oldValue, Cursor cursor, int index) {
        // With no previous value there is nothing to compare, so the column is read directly.
        if (oldValue == null) {
            return cursor.getString(index);
        }
        if (this.copyBuffer == null) {
            this.copyBuffer = new CharArrayBuffer(128);
        }
        // copyStringToBuffer grows copyBuffer as needed, and sizeCopied gives the column's length.
        cursor.copyStringToBuffer(index, this.copyBuffer);
        int size = this.copyBuffer.sizeCopied;
        // A length mismatch already proves the text changed, so no character comparison is needed.
        if (size != oldValue.length()) {
            return cursor.getString(index);
        }
        if (this.cachedBuffer == null || this.cachedBuffer.sizeCopied < size) {
            this.cachedBuffer = new CharArrayBuffer(size);
        }
        char[] oldArray = this.cachedBuffer.data;
        char[] newArray = this.copyBuffer.data;
        oldValue.getChars(0, size, oldArray, 0);
        // Characters are compared from the end. For example, an old value of "abc" against a
        // column holding "abd" fails at index 2 and returns a new "abd". A column holding "abc"
        // returns the old instance.
        for (int out = size + -1; out >= 0; out--) {
            if (oldArray[out] != newArray[out]) {
                return new String(newArray, 0, size);
            }
        }
        return oldValue;
    }

    private boolean shouldScan(String str) {
        return true;
    }

    final boolean isMediaScannerAvailable() {
        return this.mediaScanner != null;
    }

    final boolean needsMediaScan(int index) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        return !info.mMediaScanned && info.mDestination == 0 && Downloads.isStatusSuccess(info.mStatus) && !shouldScan(info.mMimeType);
    }

    final boolean needsCompletionNotice(int index) {
        // Delegates to DownloadInfo.hasCompletionNotification for the entry at this index.
        return ((DownloadInfo) this.downloads.get(index)).hasCompletionNotification();
    }

    /**
     * An entry with status 192 is only marked 490 and its file is kept. Otherwise the file is
     * deleted when destination is non-zero and a file name exists, and a failed delete is ignored.
     * Either way the entry is removed, shifting later indexes down by one.
     */
    final void removeDownload(int index) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        if (info.mStatus == 192) {
            info.mStatus = 490;
        } else if (info.mDestination != 0 && info.mFileName != null) {
            File victim = new File(info.mFileName);
            victim.delete();
        }
        this.downloads.remove(index);
    }
}
