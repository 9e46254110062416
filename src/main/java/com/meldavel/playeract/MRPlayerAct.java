/*
 * The game's player activity, started by Android as the launcher activity. It records itself when
 * it is created, so that plug-ins such as MRReachable get it from getPlayerActivity().
 */
package com.meldavel.playeract;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MRPlayerAct extends UnityPlayerActivity {
    private static MRPlayerAct s_PlayerActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_PlayerActivity = this;
    }

    public static MRPlayerAct getPlayerActivity() {
        return s_PlayerActivity;
    }
}
