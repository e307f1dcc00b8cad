package com.google.ads.mediation.customevent;

/**
 * Stand-in for the AdMob mediation SDK's listener, which a custom interstitial reports to.
 */
public interface CustomEventInterstitialListener {
    void onReceivedAd();

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();
}
