/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity project brings. It is not packaged with
 * the plug-in. UnitySendMessage writes one log line, tag "Unity", instead of calling into the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
