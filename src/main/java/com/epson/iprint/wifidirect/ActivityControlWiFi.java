/*
 * Makes sure Wi-Fi is on before returning, either by asking WifiManager to enable it or by letting
 * the user use the system Wi-Fi settings. Every path ends in onResult, which stops the receiver
 * and the timeout. It then reports the actual Wi-Fi state at that moment, not how the path ended.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

/**
 * Turns Wi-Fi on ("com.epson.iprint.wifidirect.wifisettings" false) or opens the Wi-Fi settings
 * (true). Finishes with RESULT_OK when Wi-Fi is on, RESULT_CANCELED otherwise.
 * "com.epson.iprint.wifidirect.progress" true shows a progress screen meanwhile.
 */
public class ActivityControlWiFi extends Activity {

    private static final String TAG = "ActivityControlWiFi";

    static final String PROGRESS = "com.epson.iprint.wifidirect.progress";
    static final String WIFISETTINGS = "com.epson.iprint.wifidirect.wifisettings";

    private static final int ID_WIFI_SETTINGS = 1;

    /** Milliseconds to wait for Wi-Fi to come on. */
    private static final int TIMEOUT_ENABLE_WIFI = 10000;

    WifiManager mWifiManager;
    BroadcastReceiver mWifiStateReceiver = null;
    Handler mHandler = new Handler();

    /**
     * Runs only if no enabled broadcast came in time; onResult still checks the state, so Wi-Fi
     * that came on late is reported as success.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            EPLog.w(TAG, "Wi-Fi did not come on");
            onResult();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        Intent intent = getIntent();
        boolean progress = intent.getBooleanExtra(PROGRESS, false);
        boolean wifiSettings = intent.getBooleanExtra(WIFISETTINGS, false);
        if (progress) {
            setContentView(R.layout.progress);
        }

        if (wifiSettings) {
            // The settings screen's result code is ignored; onActivityResult goes straight to
            // onResult, which reads the current state.
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), ID_WIFI_SETTINGS);
        } else if (mWifiManager.isWifiEnabled()) {
            onResult();
        } else {
            enableWiFi();
        }
    }

    /** Switches Wi-Fi on and waits for it. */
    void enableWiFi() {
        mWifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                EPLog.d(TAG, "Wi-Fi state: " + state);
                // Intermediate states such as enabling are only logged, and the wait continues.
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    onResult();
                }
            }
        };
        // Registered before the request, so the enabled broadcast cannot slip by in between.
        registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // If the request is refused, or Wi-Fi is already on, there is nothing to wait for;
        // otherwise the wait ends with a broadcast or after TIMEOUT_ENABLE_WIFI ms.
        if (!mWifiManager.setWifiEnabled(true) || mWifiManager.isWifiEnabled()) {
            onResult();
        } else {
            mHandler.postDelayed(mTimeout, TIMEOUT_ENABLE_WIFI);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ID_WIFI_SETTINGS) {
            onResult();
        }
    }

    /** Finishes with RESULT_OK when Wi-Fi is on. */
    void onResult() {
        stopWaiting();
        // Prevents a second result once finish has been called.
        if (isFinishing()) {
            return;
        }
        setResult(mWifiManager.isWifiEnabled() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    void stopWaiting() {
        mHandler.removeCallbacks(mTimeout);
        // The null check lets onResult and onDestroy both call this without unregistering twice.
        if (mWifiStateReceiver != null) {
            unregisterReceiver(mWifiStateReceiver);
            mWifiStateReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWaiting();
    }
}
