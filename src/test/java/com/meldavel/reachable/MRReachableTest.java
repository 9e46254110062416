/*
 * Robolectric tests of MRReachable, the reachability plug-in. setUp launches the player activity,
 * then fakes Wi-Fi and mobile connections, a Wi-Fi level and one LTE cell through Robolectric
 * shadows, and only then initializes the shared manager. Each test changes those shadows and
 * checks the type from isReachable, the strength from reachableStrength, or the monitor messages.
 * The stub UnitySendMessage writes those messages to the "Unity" log tag, where awaitMessage reads
 * them.
 */
package com.meldavel.reachable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.meldavel.playeract.MRPlayerAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRReachableTest {
    private MRPlayerAct activity;
    private MRReachable reachable;

    @Before
    public void setUp() {
        // The activity is built first because setNetwork and setCells reach the system services
        // through it, and the plug-in gets the activity from MRPlayerAct.getPlayerActivity().
        activity = Robolectric.buildActivity(MRPlayerAct.class, launchIntent()).setup().get();
        setNetwork(true, true);
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // level 49 of 0 to 99
        setCells(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build());
        reachable = MRReachable.defaultManager();
        reachable.initialize();
    }

    @After
    public void tearDown() {
        // A monitor started in a test is stopped here, so it does not keep posting messages after
        // the test ends.
        reachable.stopMonitorReachable();
    }

    private static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.meldavel.divination");
    }

    private void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null removes that network, which is how a test makes Wi-Fi, mobile or both
        // unavailable.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
    }

    private void setCells(CellInfo... cells) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setAllCellInfo(Arrays.asList(cells));
    }

    /** Waits up to 4 s, longer than one monitor period, for message number count. */
    private int[] awaitMessage(int count) throws InterruptedException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (int i = 0; i < 80 && logs.size() < count; i++) {
            Thread.sleep(50);
            logs = ShadowLog.getLogsForTag("Unity");
        }
        // If no message arrives within the wait, this get throws, which fails the test. Message
        // numbers count all "Unity" lines logged during the current test.
        String line = logs.get(count - 1).msg;
        assertTrue(line.startsWith("MRManagerGO.onMessageCBF: "));
        // The first space is the one after the colon, because "MRManagerGO.onMessageCBF:" contains
        // no space, so only the Base64 text is decoded.
        byte[] payload = Base64.decode(line.substring(line.indexOf(' ') + 1), Base64.DEFAULT);
        assertEquals(20, payload.length);
        assertArrayEquals("reachable   ".getBytes(), Arrays.copyOf(payload, 12));
        // The 20 bytes are a 12-byte "reachable   " label, then the type and the strength as
        // little-endian ints; for example {1, 49} is Wi-Fi at level 49.
        ByteBuffer data = ByteBuffer.wrap(payload, 12, 8).order(ByteOrder.LITTLE_ENDIAN);
        return new int[] {data.getInt(), data.getInt()};
    }

    @Test
    public void launcherStartsThePlayerActivity() {
        assertEquals(MRPlayerAct.class.getName(), launchIntent().getComponent().getClassName());
        // MRPlayerAct records itself in onCreate, so the getter returns the instance built in
        // setUp.
        assertSame(activity, MRPlayerAct.getPlayerActivity());
    }

    @Test
    public void oneManagerReadsWifiBeforeMobileAndRecordsItsLevel() {
        assertSame(reachable, MRReachable.defaultManager());
        assertEquals(1, reachable.isReachable());
        // Both networks are up, yet the test expects type 1 (Wi-Fi) and the Wi-Fi level, not the
        // LTE value.
        assertEquals(49, reachable.reachableStrength());
    }

    @Test
    public void eachNetworkRecordsItsStrength() {
        setNetwork(false, true);
        assertEquals(2, reachable.isReachable());
        // With only mobile up, the test expects type 2 and the strength it derives from the LTE
        // cell at RSRP -90, which is 3.
        assertEquals(3, reachable.reachableStrength());

        setCells(CellInfoGsmBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-100).build()).build());
        assertEquals(2, reachable.isReachable());
        assertEquals(2, reachable.reachableStrength());

        setCells(CellInfoWcdmaBuilder.newBuilder().build());
        assertEquals(2, reachable.isReachable());
        // A WCDMA cell built with no signal strength set is expected to give -1, the same as
        // having no cell info at all.
        assertEquals(-1, reachable.reachableStrength());

        setCells(); // no cell info at all
        assertEquals(2, reachable.isReachable());
        assertEquals(-1, reachable.reachableStrength());

        setNetwork(false, false);
        assertEquals(3, reachable.isReachable());
        // With no network, the test expects type 3 and strength 0.
        assertEquals(0, reachable.reachableStrength());
    }

    @Implements(TelephonyManager.class)
    public static class DeniedTelephonyManager extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected List<CellInfo> getAllCellInfo() {
            // Throwing here stands for a device where reading cell info is refused. @Config
            // applies this shadow to one test only.
            throw new SecurityException("no location permission");
        }
    }

    @Test
    @Config(shadows = DeniedTelephonyManager.class)
    public void deniedCellInfoRecordsMinusOne() {
        setNetwork(false, true);
        assertEquals(2, reachable.isReachable());
        // The test expects the refusal to give -1 instead of passing the exception to the caller.
        assertEquals(-1, reachable.reachableStrength());
    }

    @Test
    public void monitorSendsEachChangeOfType() throws InterruptedException {
        assertTrue(reachable.startMonitorReachable());
        // A second start while the monitor is running returns false.
        assertFalse(reachable.startMonitorReachable());
        assertArrayEquals(new int[] {1, 49}, awaitMessage(1));

        Thread.sleep(3500); // a second poll of the same type sends nothing
        // The sleep spans at least one more poll. The count staying at one shows that an unchanged
        // type sends no message.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());

        setNetwork(false, true);
        // Dropping Wi-Fi changes the type, so a second message reports mobile with the LTE
        // strength.
        assertArrayEquals(new int[] {2, 3}, awaitMessage(2));
    }

    @Test
    public void stopEndsMonitoringAndAllowsAStartAgain() throws InterruptedException {
        // Stop returns false when no monitor is running.
        assertFalse(reachable.stopMonitorReachable());
        assertTrue(reachable.startMonitorReachable());
        assertArrayEquals(new int[] {1, 49}, awaitMessage(1));
        assertTrue(reachable.stopMonitorReachable());
        assertFalse(reachable.stopMonitorReachable());

        setNetwork(false, false);
        assertTrue(reachable.startMonitorReachable());
        // After a restart, the first message reports the current state, here no network, even
        // though the earlier monitor had already sent a message.
        assertArrayEquals(new int[] {3, 0}, awaitMessage(2));

        setCells(); // mobile with no cell info keeps the monitor alive
        setNetwork(false, true);
        assertArrayEquals(new int[] {2, -1}, awaitMessage(3));
    }
}
