/*
 * Wraps the WifiManager and ConnectivityManager calls that move the device onto a printer's Simple
 * AP and back. Configured networks are matched by SSID with the quotation marks removed on both
 * sides. enableSimpleAP, which createSimpleAP also uses, stores the network in use in
 * sPreviousNetworkId. reConnectNetwork later consumes that value, so a connect must come before
 * its reconnect. setAutoGoTimeout and waitConnected block the calling thread for up to 6 s and 10
 * s. The other helpers return at once and leave the connection result to the Wi-Fi broadcasts.
 * SimpleAPInfoDB keeps a printer name for each Simple AP SSID.
 */
package com.epson.iprint.wifidirect;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Wi-Fi helpers for the printer's Simple AP: network ids and SSIDs, creating, enabling,
 * disabling and removing the Simple AP network, and going back to the network used before it.
 */
public class WiFiUtils {

    private static final String TAG = "WiFiUtils";

    /** SSID prefix of a printer's Simple AP (the Wi-Fi Direct group SSID form "DIRECT-..."). */
    static final String SIMPLEAP_PREFIX = "DIRECT-";

    /** Simple AP SSIDs of the older printers: the prefix and six hex digits of the MAC address. */
    private static final String SIMPLEAP_LEGACY_PATTERN = SIMPLEAP_PREFIX + "[0-9A-Fa-f]{6}";

    /** Port of the printer's web interface, which takes the Wi-Fi Direct timeout. */
    private static final int PRINTER_HTTP_PORT = 80;
    /**
     * Applies to the connect and to the read separately, so the caller waits up to twice this.
     */
    private static final int PRINTER_TIMEOUT_MS = 3000;

    /** Longest wait in waitConnected, in milliseconds. */
    private static final int WAIT_CONNECTED_MS = 10000;
    /**
     * The polling step: 10000 / 200 gives at most 50 checks.
     */
    private static final int WAIT_STEP_MS = 200;

    /** Network the device used before a Simple AP was enabled; -1 = none. */
    static int sPreviousNetworkId = -1;

    /**
     * True when a printer on the local network can be reached: Wi-Fi (or Ethernet) is connected,
     * or a Wi-Fi Direct (P2P) group is.
     */
    public static boolean canConnectLocalPrinter(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Ethernet counts as well as Wi-Fi. A connected mobile network does not, and the check
        // then falls through to the P2P state.
        if (info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            return true;
        }
        return WiFiP2pUtils.isConnectedWiFiP2P(context);
    }

    /** Id of the network Wi-Fi is connected to, -1 when Wi-Fi is off or not connected. */
    public static int getCurNetworkId(WifiManager wm) {
        if (!wm.isWifiEnabled()) {
            return -1;
        }
        WifiInfo info = wm.getConnectionInfo();
        // WifiInfo itself reports -1 when Wi-Fi is on but not associated with a network.
        return (info == null) ? -1 : info.getNetworkId();
    }

    /** SSID (without quotation marks) of the configured network networkId, null if none. */
    public static String getSSID(WifiManager wm, int networkId) {
        if (networkId == -1) {
            return null;
        }
        // The saved configuration comes first. The live connection info is the fallback for a
        // network id that is connected but not among the configured networks.
        WifiConfiguration config = getConfiguration(wm, networkId);
        if (config != null) {
            return removeQuotationsInSSID(config.SSID);
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info != null && info.getNetworkId() == networkId) {
            return removeQuotationsInSSID(info.getSSID());
        }
        return null;
    }

    /** True for the SSID of a printer's Simple AP, of either kind. */
    public static boolean isSimpleAP(String ssid) {
        ssid = removeQuotationsInSSID(ssid);
        // The prefix alone is not enough: DIRECT- by itself is false, while "DIRECT-AB" with
        // quotes is true.
        return ssid != null && ssid.startsWith(SIMPLEAP_PREFIX)
                && ssid.length() > SIMPLEAP_PREFIX.length();
    }

    /** True for the Simple AP of the Wi-Fi Direct printers (FY13): not the older MAC-named one. */
    public static boolean isSimpleAPFY13WiFiDirect(String ssid) {
        // Both tests strip the quotes first, so a quoted legacy SSID is still recognised as
        // legacy.
        return isSimpleAP(ssid) && !removeQuotationsInSSID(ssid).matches(SIMPLEAP_LEGACY_PATTERN);
    }

    /** Network id of the configured network with this SSID, -1 if it is not configured. */
    public static int getNetworkId(WifiManager wm, String ssid) {
        ssid = removeQuotationsInSSID(ssid);
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (ssid == null || configs == null) {
            return -1;
        }
        // The first configuration with that SSID wins; any duplicates further down are never
        // returned.
        for (WifiConfiguration config : configs) {
            if (ssid.equals(removeQuotationsInSSID(config.SSID))) {
                return config.networkId;
            }
        }
        return -1;
    }

    /**
     * Asks the printer to keep its Wi-Fi Direct mode for the given seconds after the phone leaves.
     * The request goes to the printer's web interface.
     */
    public static void setAutoGoTimeout(final String printerIp, final int seconds) {
        if (printerIp == null) {
            return;
        }
        // The socket work runs on its own thread because Android refuses network access on the
        // main thread. The caller still waits for it through the join below.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(printerIp, PRINTER_HTTP_PORT), PRINTER_TIMEOUT_MS);
                    socket.setSoTimeout(PRINTER_TIMEOUT_MS);
                    OutputStream out = socket.getOutputStream();
                    // A minimal HTTP/1.0 request with only a Host header; with seconds = 300 it
                    // asks for /wifidirect/autogo?timeout=300.
                    out.write(("GET /wifidirect/autogo?timeout=" + seconds + " HTTP/1.0\r\nHost: "
                            + printerIp + "\r\n\r\n").getBytes("US-ASCII"));
                    out.flush();
                    // Waits for the first byte of the reply, bounded by the 3 s read timeout, so
                    // the socket is not closed before the printer has answered.
                    socket.getInputStream().read();
                } catch (IOException e) {
                    EPLog.w(TAG, "setAutoGoTimeout failed: " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        });
        // The call must reach the printer before its network is disabled, so this waits for it.
        thread.start();
        try {
            // Waits at most 6000 ms, which covers the connect and read timeouts. If the join gives
            // up first, the worker keeps running and closes its socket on its own.
            thread.join(2 * PRINTER_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the worker thread is not stopped.
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the Simple AP network so the device leaves it. */
    public static boolean disableSimpleAP(Context context, WifiManager wm, int networkId) {
        EPLog.d(TAG, "disableSimpleAP() networkId = " + networkId);
        return wm.disableNetwork(networkId);
    }

    /** Strips the quotation marks Android puts around an SSID; null stays null. */
    public static String removeQuotationsInSSID(String ssid) {
        // The length check keeps a lone quotation mark, which both starts and ends with one, from
        // being cut. "DIRECT-AB" becomes DIRECT-AB.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** A Simple AP and the printer it belongs to. */
    public static class SimpleAPInfo {
        public String ssid;
        public String printerName;
    }

    /** Stores (or replaces) the printer name for the Simple AP's SSID. */
    public static void updateSimpleAPInfoDB(Context context, SimpleAPInfo info) {
        if (info == null || info.ssid == null) {
            return;
        }
        SimpleAPInfoDB helper = new SimpleAPInfoDB(context.getApplicationContext());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SimpleAPInfoDB.COL_SSID, info.ssid);
            values.put(SimpleAPInfoDB.COL_PRINTER_NAME, info.printerName);
            // ssid is the primary key, so CONFLICT_REPLACE keeps one row per SSID and overwrites
            // the printer name. The database and table are created on the first write.
            db.insertWithOnConflict(SimpleAPInfoDB.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    /** True when the Simple AP with this SSID is configured and disabled. */
    public static boolean isExistSimpleApDisabled(WifiManager wm, String ssid) {
        int networkId = getNetworkId(wm, ssid);
        // An SSID that is not a Simple AP always gives false, even when it is configured and
        // disabled.
        if (networkId == -1 || !isSimpleAP(ssid)) {
            return false;
        }
        WifiConfiguration config = getConfiguration(wm, networkId);
        return config != null && config.status == WifiConfiguration.Status.DISABLED;
    }

    /**
     * Enables the configured Simple AP and connects to it; the connection itself is reported by
     * the Wi-Fi broadcasts. The network in use before is kept for reConnectNetwork.
     */
    public static boolean enableSimpleAP(Context context, WifiManager wm, int networkId, String ssid) {
        EPLog.d(TAG, "enableSimpleAP() ssid = " + ssid);
        // Must run before enableNetwork, while getCurNetworkId still reports the network being
        // left.
        rememberPreviousNetwork(wm, networkId);
        // With true, the other configured networks are disabled so the device moves to this one.
        // The return value only says whether the request was accepted.
        return wm.enableNetwork(networkId, true);
    }

    /**
     * Adds the Simple AP network (WPA2 with the password, open without one) and connects to it.
     * Returns its network id, -1 if it could not be added or enabled.
     */
    public static int createSimpleAP(Context context, WifiManager wm, String ssid, String pass) {
        if (ssid == null) {
            return -1;
        }
        ssid = removeQuotationsInSSID(ssid);
        // An earlier entry for the same SSID may hold another password.
        int oldId = getNetworkId(wm, ssid);
        if (oldId != -1) {
            wm.removeNetwork(oldId);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects quotation marks around an ASCII SSID and passphrase; unquoted
        // text would be read as hex.
        config.SSID = "\"" + ssid + "\"";
        // An empty password is treated like null and gives an open network.
        if (pass == null || pass.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pass + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int networkId = wm.addNetwork(config);
        if (networkId == -1) {
            EPLog.e(TAG, "createSimpleAP: addNetwork failed");
            return -1;
        }
        if (!enableSimpleAP(context, wm, networkId, ssid)) {
            // The entry just added is removed, so a failed attempt leaves no configuration behind.
            // enableSimpleAP has already recorded sPreviousNetworkId by this point.
            wm.removeNetwork(networkId);
            return -1;
        }
        return networkId;
    }

    /** Blocks (off the main thread) until the Wi-Fi connection can carry traffic, or 10 s pass. */
    public static void waitConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks before each sleep, so a device that is already connected returns at once. Any
        // Wi-Fi connection ends the wait, not only the Simple AP.
        for (int waited = 0; waited < WAIT_CONNECTED_MS; waited += WAIT_STEP_MS) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return;
            }
            try {
                Thread.sleep(WAIT_STEP_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, without the timeout log line.
                return;
            }
        }
        EPLog.w(TAG, "waitConnected: timeout");
    }

    /** Removes the network from the configured networks. */
    public static void removeNetwork(Context context, WifiManager wm, int networkId) {
        EPLog.d(TAG, "removeNetwork() networkId = " + networkId);
        wm.removeNetwork(networkId);
    }

    /** Goes back to the network used before the Simple AP, or lets Wi-Fi pick one. */
    public static void reConnectNetwork(Context context, WifiManager wm) {
        int networkId = sPreviousNetworkId;
        // Cleared before use, so a second call with no new enableSimpleAP in between falls back to
        // reconnect().
        sPreviousNetworkId = -1;
        // The earlier network may have been removed since it was stored; an id with no
        // configuration is not enabled.
        if (networkId != -1 && getConfiguration(wm, networkId) != null) {
            EPLog.d(TAG, "reConnectNetwork() networkId = " + networkId);
            wm.enableNetwork(networkId, true);
        } else {
            wm.reconnect();
        }
    }

    private static void rememberPreviousNetwork(WifiManager wm, int networkId) {
        int current = getCurNetworkId(wm);
        // Keeps the first network left: enabling the same Simple AP again, or enabling while
        // disconnected, does not overwrite it. Going from home network 5 to AP 9 stores 5, and
        // enabling 9 again while on 9 leaves 5.
        if (current != -1 && current != networkId) {
            sPreviousNetworkId = current;
        }
    }

    /**
     * A linear search over the configured networks; it also returns null when that list is null.
     */
    private static WifiConfiguration getConfiguration(WifiManager wm, int networkId) {
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }

    /** The Simple AP table: SSID and printer name. */
    static class SimpleAPInfoDB extends SQLiteOpenHelper {
        static final String TABLE = "simpleap_info";
        static final String COL_SSID = "ssid";
        static final String COL_PRINTER_NAME = "printer_name";

        SimpleAPInfoDB(Context context) {
            // Version 1 of simpleap_info.db; onCreate builds the table the first time the database
            // is opened.
            super(context, "simpleap_info.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COL_SSID + " TEXT PRIMARY KEY, "
                    + COL_PRINTER_NAME + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
