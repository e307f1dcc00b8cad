package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads SDK, which is not rebuilt: init keeps the activity and the listener
 * and reports its fetch later on the main thread; show plays its one ad through the listener.
 */
public class UnityAds {
    private static Activity activity;
    private static IUnityAdsListener listener;
    private static boolean fetched;
    private static String zone;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetched = true;
                UnityAds.listener.onFetchCompleted();
            }
        });
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    public static Activity getCurrentActivity() {
        return activity;
    }

    public static boolean canShowAds() {
        return fetched;
    }

    public static void setZone(String zone) {
        UnityAds.zone = zone;
    }

    /**
     * Calls back at once, fetched or not; the SDK plays video in an activity.
     */
    public static boolean show() {
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted(zone, false);
        listener.onHide();
        return true;
    }
}
