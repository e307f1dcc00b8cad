/*
 * Serves AdMob interstitial requests with Unity Ads. requestInterstitialAd hands the AdMob
 * listener and activity to a shared singleton, which initializes Unity Ads once and registers
 * itself as its listener. Unity Ads callbacks are then forwarded to the stored AdMob listener on
 * the activity's UI thread. A finished, unskipped video sends a gem reward message into Unity.
 */
package com.sytera.utility.admob;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.player.UnityPlayer;

public class EveryplayCustomEvent implements CustomEventInterstitial, IUnityAdsListener {
    static final String GAME_ID = "YOUR_UNITY_ADS_GAME_ID";
    static final String PLACEMENT_ID = "YOUR_UNITY_ADS_ZONE_ID";
    /**
     * Created on the first getInstance call and not guarded by a lock.
     */
    private static EveryplayCustomEvent m_Instance;
    /**
     * Replaced by every initialize call, so events go to the latest request's listener.
     */
    private static CustomEventInterstitialListener m_Listener;
    private boolean hasInitialized = false;
    private Activity m_Activity;

    public static EveryplayCustomEvent getInstance() {
        if (m_Instance == null) {
            m_Instance = new EveryplayCustomEvent();
        }
        return m_Instance;
    }

    @Override // com.google.ads.mediation.customevent.CustomEvent
    public void destroy() {
        // Clears the activity only on the instance AdMob destroys, which may not be the singleton.
        this.m_Activity = null;
    }

    /**
     * The activity and listener are replaced on every call, but init and setListener run only once.
     * If ads are already available, the stored listener is told right away.
     */
    public void initialize(CustomEventInterstitialListener listener, Activity activity) {
        this.m_Activity = activity;
        m_Listener = listener;
        if (!this.hasInitialized) {
            this.hasInitialized = true;
            UnityAds.init(this.m_Activity, GAME_ID, this);
            UnityAds.setListener(this);
        }
        if (UnityAds.canShowAds()) {
            m_Listener.onReceivedAd();
        }
    }

    /**
     * The host activity must call this and onResume so Unity Ads keeps using the current activity.
     */
    public void onCreate(Activity activity) {
        UnityAds.changeActivity(activity);
    }

    public void onResume(Activity activity) {
        UnityAds.changeActivity(activity);
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onFetchCompleted() {
        Log.v("Everyplay", "onFetchCompleted");
        // Unity Ads callbacks are posted to the UI thread of the activity last passed to
        // initialize, so initialize must run before any callback arrives.
        this.m_Activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EveryplayCustomEvent.m_Listener.onReceivedAd();
            }
        });
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onFetchFailed() {
        Log.v("Everyplay", "onFetchFailed");
        this.m_Activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EveryplayCustomEvent.m_Listener.onFailedToReceiveAd();
            }
        });
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onHide() {
        this.m_Activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EveryplayCustomEvent.m_Listener.onDismissScreen();
            }
        });
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onShow() {
        this.m_Activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EveryplayCustomEvent.m_Listener.onPresentScreen();
            }
        });
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onVideoCompleted(String zone, boolean skipped) {
        Log.d("Everyplay", "Reward Gem");
        // The gem message goes to the Unity object only when not skipped, while the log line prints
        // either way.
        if (!skipped) {
            // The zone argument is not checked, so every unskipped completion sends the same gem:1
            // reward.
            UnityPlayer.UnitySendMessage("AVAdvertisingManager", "ReceivedAdvertAward", "gem:1");
        }
    }

    @Override // com.unity3d.ads.android.IUnityAdsListener
    public void onVideoStarted() {
        Log.d("Everyplay", "Started Video");
    }

    @Override // com.google.ads.mediation.customevent.CustomEventInterstitial
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String s, String s2, MediationAdRequest mediationAdRequest, Object customEventExtra) {
        Log.v("Everyplay", "Requesting Everyplay Ad");
        // Work goes to the singleton instead of this instance, so the listener, activity and Unity
        // Ads registration stay on one shared object whichever instance AdMob created.
        getInstance().initialize(listener, activity);
    }

    @Override // com.google.ads.mediation.customevent.CustomEventInterstitial
    public void showInterstitial() {
        Log.v("Everyplay", "Showing Everyplay Ad");
        // With no ad ready, nothing is shown and no listener callback fires.
        if (UnityAds.canShowAds()) {
            UnityAds.setZone(PLACEMENT_ID);
            UnityAds.show();
        }
    }
}
