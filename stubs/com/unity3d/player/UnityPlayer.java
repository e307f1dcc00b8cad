package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: UnitySendMessage would reach a method of a game object's
 * script; here it logs the three values under the tag "Unity" so that a run can see them.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
