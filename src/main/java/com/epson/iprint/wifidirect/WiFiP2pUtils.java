/*
 * Reads the Wi-Fi Direct connection state without keeping a receiver registered.
 */
package com.epson.iprint.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wi-Fi Direct (P2P) state.
 */
public class WiFiP2pUtils {

    /**
     * True when the device is in a connected Wi-Fi Direct (P2P) group, as the last (sticky)
     * P2P connection broadcast tells.
     */
    public static boolean isConnectedWiFiP2P(Context context) {
        // With a null receiver this only returns the last sticky broadcast for the action and
        // registers nothing. It is null when no P2P connection change has been broadcast yet.
        Intent intent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        if (intent == null) {
            return false;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        return info != null && info.isConnected();
    }
}
