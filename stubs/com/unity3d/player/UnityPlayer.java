package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, the host of the bridge: only what the bridge calls.
 * UnitySendMessage logs each call under the tag "UnityPlayer" so a run shows what reached the game.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String param) {
        Log.i("UnityPlayer", object + "." + method + "(" + param + ")");
    }
}
