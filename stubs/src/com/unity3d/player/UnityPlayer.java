/*
 * Stand-in for the Unity engine's UnityPlayer (stubs/, see README). UnitySendMessage logs each
 * message under the tag "Unity" as "gameObject.method: message", so that a run can read what the
 * game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + ": " + message);
    }
}
