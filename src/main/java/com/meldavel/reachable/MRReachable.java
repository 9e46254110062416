/*
 * Polls the device's network state and reports it to Unity. It gets the singleton from
 * defaultManager(), which must be followed by initialize() to bind the system services from the
 * player activity. After that, isReachable() gives an on-demand reading, and reachableStrength()
 * returns the strength saved by that reading. startMonitorReachable() runs a background timer that
 * sends an encoded message to Unity whenever the connection type changes.
 */
package com.meldavel.reachable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.meldavel.playeract.MRPlayerAct;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MRReachable {
    /**
     * Created lazily by defaultManager() on its first call and kept for the life of the process.
     */
    private static MRReachable s_Manager;
    private MRPlayerAct m_Activity;
    private ConnectivityManager m_ConnectivityManager;
    private WifiManager m_WifiManager;
    private TelephonyManager m_TelephonyManager;
    private Timer m_Timer;
    /**
     * Twelve-byte ASCII prefix placed at the start of every payload.
     */
    private byte[] m_Tag = "reachable   ".getBytes(Charset.forName("UTF-8"));
    /**
     * Receiver of UnitySendMessage: the GameObject and the method called on it.
     */
    private String m_CallbackObjectName = "MRManagerGO";
    private String m_CallbackMethodName = "onMessageCBF";
    /**
     * Last type sent by the monitor. It starts at -1 so the first poll always reports.
     */
    private int m_CurrentReachableType;
    /**
     * Filled only by isReachable(), never by the monitor.
     */
    private int m_Strength;
    private boolean m_Timing;


    private MRReachable() {

    }

    /**
     * Packs a 20-byte payload: the 12-byte tag, then the type and the strength as little-endian
     * ints. For example, type 1 with strength 57 puts 01 00 00 00 39 00 00 00 after the tag.
     */
    private void sendBase64Message(int reachableType, int strength) {
        ByteBuffer data = ByteBuffer.allocate(4 + 4 + m_Tag.length);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.put(m_Tag);
        data.putInt(reachableType);
        data.putInt(strength);

        String encoded = Base64.encodeToString(data.array(), Base64.DEFAULT);

        UnityPlayer.UnitySendMessage(m_CallbackObjectName, m_CallbackMethodName, encoded);
    }

    public static MRReachable defaultManager() {
        if (s_Manager == null) {
            s_Manager = new MRReachable();
        }

        return s_Manager;
    }

    /**
     * Must run before any other instance method, because every one of them uses the managers and
     * the timer set here.
     */
    public void initialize() {
        m_Activity = MRPlayerAct.getPlayerActivity();

        m_ConnectivityManager = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_WifiManager = (WifiManager) m_Activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_TelephonyManager = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        m_Timer = new Timer();
        m_Timing = false;
        // -1 matches no real type (1 to 3), so the first monitor tick sends a message.
        m_CurrentReachableType = -1;
    }

    @Override
    protected void finalize() {
        m_Timer.cancel();
        m_Timer.purge();
    }

    public boolean startMonitorReachable() {
        // Returns false when monitoring is already running, so the timer gets only one task.
        if (m_Timing)
            return false;

        // Runs on the Timer's own thread right away, then every 3000 ms.
        m_Timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int reachable;
                int strength = 0;

                // Locks on the shared ConnectivityManager so this poll and isReachable() calls
                // from other threads take turns.
                synchronized (MRReachable.this.m_ConnectivityManager) {
                    NetworkInfo info = MRReachable.this.m_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data reports
                    // type 1.
                    if (info != null && info.isConnected()) {
                        reachable = 1;// wifi
                    }
                    else {
                        info = MRReachable.this.m_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (info != null && info.isConnected()) {
                            reachable = 2;// wwan
                        }
                        else {
                            reachable = 3;// unreachable
                        }
                    }
                }

                // Only a change of type is reported. A change in strength while the type stays the
                // same sends nothing.
                if (reachable == MRReachable.this.m_CurrentReachableType) {
                    return;
                }

                MRReachable.this.m_CurrentReachableType = reachable;

                if (reachable == 1) {
                    // Maps the RSSI onto 100 levels, giving 0 to 99.
                    strength = WifiManager.calculateSignalLevel(m_WifiManager.getConnectionInfo().getRssi(), 100);
                } else if (reachable == 2) {
                    // Stays -1 when there is no cell info, when the first cell is neither LTE nor
                    // GSM, or when permission is denied.
                    int cellStrength = -1;

                    try {
                        List<CellInfo> cellInfos = m_TelephonyManager.getAllCellInfo();
                        CellInfo cellInfo = cellInfos == null || cellInfos.isEmpty() ? null : cellInfos.get(0);

                        if (cellInfo instanceof CellInfoLte) {
                            cellStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                        } else if (cellInfo instanceof  CellInfoGsm) {
                            cellStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
                        }
                    } catch (SecurityException exception) {
                        // no permission to read cell info: strength stays -1
                    }

                    // getLevel() gives the framework's coarse signal bar level rather than a
                    // percentage.
                    strength = cellStrength;
                }

                MRReachable.this.sendBase64Message(reachable, strength);
            }
        }, 0, 3000);

        m_Timing = true;

        return true;
    }

    public boolean stopMonitorReachable() {
        if (!m_Timing)
            return false;

        m_Timer.cancel();
        m_Timer.purge();
        m_Timer = new Timer();
        m_Timing = false;

        return true;
    }

    /**
     * Uses the same Wi-Fi, then mobile, then unreachable order as the monitor, and also records
     * the strength for reachableStrength().
     */
    public int isReachable() {
        //1 - wifi
        //2 - wwan
        //3 - unreachable

        int reachable;

        synchronized (m_ConnectivityManager) {
            NetworkInfo info = m_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                reachable = 1;// wifi
            }
            else {
                info = m_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null && info.isConnected()) {
                    reachable = 2;// wwan
                }
                else {
                    reachable = 3;// unreachable
                }
            }
        }

        // Reset on every call, so an unreachable result leaves a strength of 0.
        m_Strength = 0;

        if (reachable == 1) {
            m_Strength = WifiManager.calculateSignalLevel(m_WifiManager.getConnectionInfo().getRssi(), 100);
        } else if (reachable == 2) {
            try {
                List<CellInfo> cellInfos = m_TelephonyManager.getAllCellInfo();
                CellInfo cellInfo = cellInfos == null || cellInfos.isEmpty() ? null : cellInfos.get(0);

                if (cellInfo instanceof CellInfoLte) {
                    m_Strength = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                } else if (cellInfo instanceof  CellInfoGsm) {
                    m_Strength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
                } else {
                    m_Strength = -1;
                }
            } catch (SecurityException exception) {
                m_Strength = -1;
            }
        }

        return reachable;
    }

    /**
     * Returns the value from the most recent isReachable() call, or 0 if it has never been called.
     */
    public int reachableStrength() {
        return m_Strength;
    }
}
