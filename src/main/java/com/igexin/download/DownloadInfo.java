package com.igexin.download;

/** A download row. mControl is set under this object's lock; DownloadThread watches mStatus for the 490 mark. */
public class DownloadInfo {
    int mId;
    String mUri;
    boolean mNoIntegrity;
    String mHint;
    String mFileName;
    String mMimeType;
    int mDestination;
    int mVisibility;
    int mControl;
    /**
     * Read by DownloadThread and DownloadNotifier on their own threads; volatile so they see the
     * newest value written.
     */
    volatile int mStatus;
    int mNumFailed;
    int mRetryAfter;
    int mRedirectCount;
    long mLastMod;
    long mCreateMod;
    String mExtras;
    String mCookies;
    String mUserAgent;
    String mReferer;
    int mTotalBytes;
    int mCurrentBytes;
    String mETag;
    String mData9;
    boolean mMediaScanned;
    /**
     * Cleared by DownloadThread just before its last table write.
     */
    volatile boolean mHasActiveThread;
    // true once the completion notification is shown
    boolean mNotice;

    public DownloadInfo(int id, String uri, boolean noIntegrity, String hint, String fileName, String mimeType, int destination, int visibility, int control, int status, int numFailed, int retryAfter, int redirectCount, long lastMod, long createMod, String extras, String cookies, String userAgent, String referer, int totalBytes, int currentBytes, String eTag, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, long data10, int isWebIcon, boolean mediaScanned) {
        this.mId = id;
        this.mUri = uri;
        this.mNoIntegrity = noIntegrity;
        this.mHint = hint;
        this.mFileName = fileName;
        this.mMimeType = mimeType;
        this.mDestination = destination;
        this.mVisibility = visibility;
        this.mControl = control;
        this.mStatus = status;
        this.mNumFailed = numFailed;
        this.mRetryAfter = retryAfter;
        this.mRedirectCount = redirectCount;
        this.mLastMod = lastMod;
        this.mCreateMod = createMod;
        this.mExtras = extras;
        this.mCookies = cookies;
        this.mUserAgent = userAgent;
        this.mReferer = referer;
        this.mTotalBytes = totalBytes;
        this.mCurrentBytes = currentBytes;
        this.mETag = eTag;
        // data_1..data_8, data_10 and iswebicon are not kept: nothing reads them
        this.mData9 = data9;
        this.mMediaScanned = mediaScanned;
    }

    // lastmod plus mRetryAfter (ms) if set, else plus 30 s doubled for each failure after the first
    long restartTime() {
        if (this.mRetryAfter > 0) {
            return this.mLastMod + this.mRetryAfter;
        }
        // With mNumFailed 0 this is lastmod + 15 s; 1 gives 30 s, 3 gives 120 s.
        return this.mLastMod + 15000L * (1L << this.mNumFailed);
    }

    // destination 3 must not roam
    boolean canUseNetwork(boolean available, boolean roaming) {
        return available && !(roaming && this.mDestination == 3);
    }

    // also 192: a download cut off before the service started
    boolean isReadyToStart(long now) {
        // A 192 row with control 1 is not started.
        return this.mStatus == 192 ? this.mControl != 1 : isReadyToRestart(now);
    }

    // pending rows, and paused rows that did not fail or whose restartTime has passed
    boolean isReadyToRestart(long now) {
        if (this.mControl == 1) {
            return false;
        }
        // && binds tighter than ||, so 0 and 190 start whatever the failures; the retry time
        // applies only to 193.
        return this.mStatus == 0 || this.mStatus == 190 || this.mStatus == 193 && (this.mNumFailed == 0 || restartTime() <= now);
    }

    boolean hasCompletionNotification() {
        // Only visibility 1 gets a completion notice; 0 and 2 do not.
        return Downloads.isStatusCompleted(this.mStatus) && this.mVisibility == 1;
    }
}
