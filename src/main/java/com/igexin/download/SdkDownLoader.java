package com.igexin.download;

/**
 * maxDownloads is not final, so it can be changed at run time; the test sizes its rows by it.
 */
public class SdkDownLoader {
    // At most this many downloads run (status 192) at once.
    public static int maxDownloads = 2;
}
