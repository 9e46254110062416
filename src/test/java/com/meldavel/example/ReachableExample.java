/*
 * The example start: Android launches the player activity on a device with Wi-Fi connected, then
 * this calls the plug-in as the game's C# does, printing each result and each message that
 * UnityPlayer.UnitySendMessage gets. Run it with: mvn -q test -Dtest=ReachableExample
 */
package com.meldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldavel.playeract.MRPlayerAct;
import com.meldavel.reachable.MRReachable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReachableExample {
    @Test
    public void run() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Robolectric.buildActivity(MRPlayerAct.class,
                app.getPackageManager().getLaunchIntentForPackage("com.meldavel.divination")).setup();

        MRReachable reachable = MRReachable.defaultManager();
        reachable.initialize();
        System.out.println("isReachable: " + reachable.isReachable());
        System.out.println("reachableStrength: " + reachable.reachableStrength());
        System.out.println("startMonitorReachable: " + reachable.startMonitorReachable());
        while (ShadowLog.getLogsForTag("Unity").isEmpty()) {
            Thread.sleep(50);
        }
        System.out.println("UnitySendMessage: " + ShadowLog.getLogsForTag("Unity").get(0).msg);
        System.out.println("stopMonitorReachable: " + reachable.stopMonitorReachable());
    }
}
