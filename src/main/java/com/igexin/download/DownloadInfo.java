package com.igexin.download;

/**
 * One download row as DownloadService keeps it. mControl is read and written under this object's
 * lock; mStatus and mHasActiveThread are shared with the download thread g.
 */
public class DownloadInfo {
    public int mId;
    public String mUri;
    public boolean mNoIntegrity;
    public String mHint;
    public String mFileName;
    public String mMimeType;
    public int mDestination;
    public int mVisibility;
    public int mControl;
    public volatile int mStatus;
    public int mNumFailed;
    public int mRetryAfter;
    public int mRedirectCount;
    public long mLastMod;
    public long mCreateMod;
    public String mExtras;
    public String mCookies;
    public String mUserAgent;
    public String mReferer;
    public int mTotalBytes;
    public int mCurrentBytes;
    public String mETag;
    public String mData1;
    public String mData2;
    public String mData3;
    public String mData4;
    public String mData5;
    public String mData6;
    public String mData7;
    public String mData8;
    public String mData9;
    public long mData10;
    public int mIsWebIcon;
    public boolean mMediaScanned;
    public volatile boolean mHasActiveThread;
    // true once the completion notification is shown
    public boolean mNotice;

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
        this.mData1 = data1;
        this.mData2 = data2;
        this.mData3 = data3;
        this.mData4 = data4;
        this.mData5 = data5;
        this.mData6 = data6;
        this.mData7 = data7;
        this.mData8 = data8;
        this.mData9 = data9;
        this.mData10 = data10;
        this.mIsWebIcon = isWebIcon;
        this.mMediaScanned = mediaScanned;
    }

    /**
     * When a failed download may run again: lastmod plus mRetryAfter (ms) when that is set, else
     * lastmod plus 30 s doubled for each failure after the first.
     */
    public long restartTime() {
        if (this.mRetryAfter > 0) {
            return this.mLastMod + this.mRetryAfter;
        }
        return this.mLastMod + 15000L * (1L << this.mNumFailed);
    }

    // Destination 3 must not use a roaming network.
    public boolean canUseNetwork(boolean available, boolean roaming) {
        return available && !(roaming && this.mDestination == 3);
    }

    // Also takes 192: a download cut off before the service started.
    public boolean isReadyToStart(long now) {
        return this.mStatus == 192 ? this.mControl != 1 : isReadyToRestart(now);
    }

    // Pending rows, and paused rows that did not fail or whose restartTime has passed.
    public boolean isReadyToRestart(long now) {
        if (this.mControl == 1) {
            return false;
        }
        return this.mStatus == 0 || this.mStatus == 190 || this.mStatus == 193 && (this.mNumFailed == 0 || restartTime() <= now);
    }

    public boolean hasCompletionNotification() {
        return Downloads.isStatusCompleted(this.mStatus) && this.mVisibility == 1;
    }
}
