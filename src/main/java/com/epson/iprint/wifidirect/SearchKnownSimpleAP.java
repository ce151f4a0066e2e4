/*
 * Repeats Wi-Fi scans on the main looper and reports every scanned access point that matches a
 * configured network. start registers a receiver for scan results and starts the first scan. Each
 * result broadcast reports the matches and schedules the next scan after SCAN_INTERVAL. This
 * repeats until the timeout runnable or interruput unregisters the receiver and clears the
 * handler. Any configured network counts, not only Simple APs, and the same AP is posted again on
 * every round it is seen.
 */
package com.epson.iprint.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * Scans for access points this device has a configured network for. Each one seen is posted to
 * the handler (what = idResult, data {"ssid": SSID, "id": network id}); when the time is up
 * without the search being stopped, an empty Bundle is posted.
 */
public class SearchKnownSimpleAP {

    private static final String TAG = "SearchKnownSimpleAP";

    /** Milliseconds between two scans. */
    private static final int SCAN_INTERVAL = 3000;

    private Context mContext;
    private WifiManager mWifiManager;
    private Handler mResultHandler;
    private int mIdResult;
    private BroadcastReceiver mReceiver;
    /**
     * A main-looper handler for the rescan and timeout runnables, so they run on the same thread
     * as the receiver and need no locking.
     */
    private final Handler mTimer = new Handler(Looper.getMainLooper());

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (!mWifiManager.startScan()) {
                EPLog.w(TAG, "startScan failed");
            }
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            EPLog.d(TAG, "Search timeout");
            // Copied first because interruput sets mResultHandler to null.
            Handler handler = mResultHandler;
            int idResult = mIdResult;
            interruput();
            Message msg = handler.obtainMessage(idResult);
            msg.setData(new Bundle());
            handler.sendMessage(msg);
        }
    };

    public SearchKnownSimpleAP() {
    }

    /** Starts the search; false if no scan could be started. */
    public boolean start(Context context, Handler handler, int idResult, int timeout) {
        // Clears any search still running, so each instance has at most one receiver and one set
        // of timers.
        interruput();
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mResultHandler = handler;
        mIdResult = idResult;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast already queued for a receiver that interruput has replaced or
                // removed is ignored.
                if (mReceiver == this) {
                    onScanResults();
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!mWifiManager.startScan()) {
            EPLog.e(TAG, "startScan failed");
            interruput();
            return false;
        }
        // Long multiplication turns the seconds into milliseconds, so 30 becomes 30000. The timer
        // starts only after the first scan was accepted.
        mTimer.postDelayed(mTimeout, timeout * 1000L);
        return true;
    }

    /** Stops the search; nothing more is posted. Can be called at any time. */
    public void interruput() {
        mTimer.removeCallbacks(mScan);
        mTimer.removeCallbacks(mTimeout);
        if (mReceiver != null) {
            // The receiver was registered on the application context, so it is unregistered on
            // that same context.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mResultHandler = null;
    }

    private void onScanResults() {
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                int networkId = WiFiUtils.getNetworkId(mWifiManager, result.SSID);
                if (networkId != -1) {
                    EPLog.d(TAG, "Known AP found: " + result.SSID);
                    Message msg = mResultHandler.obtainMessage(mIdResult);
                    Bundle data = new Bundle();
                    data.putString("ssid", WiFiUtils.removeQuotationsInSSID(result.SSID));
                    data.putInt("id", networkId);
                    msg.setData(data);
                    mResultHandler.sendMessage(msg);
                }
            }
        }
        // Removing the pending rescan first keeps only one queued, even when result broadcasts
        // arrive close together, for example from scans started elsewhere.
        mTimer.removeCallbacks(mScan);
        mTimer.postDelayed(mScan, SCAN_INTERVAL);
    }
}
