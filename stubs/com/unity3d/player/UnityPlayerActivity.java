/*
 * Stand-in for the Unity engine's player activity, which a Unity project brings. It is not
 * packaged with the plug-in: here it is a plain Activity that shows nothing.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
