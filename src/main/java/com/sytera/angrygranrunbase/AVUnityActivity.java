package com.sytera.angrygranrunbase;

import android.os.Bundle;

import com.sytera.utility.admob.EveryplayCustomEvent;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity and the app's start: keeps Unity Ads on the newest created or resumed
 * activity.
 */
public class AVUnityActivity extends UnityPlayerActivity {
    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After super, so the activity is already created when it is handed over.
        EveryplayCustomEvent.getInstance().onCreate(this);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Handed over again on each resume, so the newest resumed activity is the one kept.
        EveryplayCustomEvent.getInstance().onResume(this);
    }
}
