package standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi system (not part of the app). Robolectric's ShadowWifiManager
 * keeps the configured networks but nothing ever joins one. This shadow (named in
 * robolectric.properties) adds the part the system plays: when the app enables a network with
 * attemptConnect, it leaves the network in use and joins the new one half a second later, sending
 * what Android sends (SUPPLICANT_STATE_CHANGED ASSOCIATING and COMPLETED, then
 * NETWORK_STATE_CHANGED connected);
 * when the app disables or removes the network in use, it leaves it (NETWORK_STATE_CHANGED
 * disconnected) and joins another enabled saved network in range the same way. startScan answers
 * on the main looper with SCAN_RESULTS_AVAILABLE, getScanResults then listing the access points in
 * range. setUp (called from StandInApplication) puts the device on its home network.
 * Settings (system properties, read on every use):
 * <ul>
 * <li>standin.wifi.home: SSID of the open network the device is on at start (default
 *     HomeNetwork; empty = none)</li>
 * <li>standin.wifi.inrange: comma-separated SSIDs of the access points in range (default: the
 *     home network)</li>
 * <li>standin.wifi.joinfail: SSID of a network whose join fails with an authentication error
 *     (SUPPLICANT_STATE_CHANGED with EXTRA_SUPPLICANT_ERROR)</li>
 * </ul>
 */
@Implements(WifiManager.class)
public class WiFiHost extends ShadowWifiManager {
    public static final String HOME = "standin.wifi.home";
    public static final String IN_RANGE = "standin.wifi.inrange";
    public static final String JOIN_FAIL = "standin.wifi.joinfail";

    private static final int JOIN_DELAY_MS = 500;

    /** Puts the device on its home network, as a phone usually is when the app starts. */
    public static void setUp(Context context) {
        String home = home();
        Object shadow = Shadow.extract(context.getSystemService(Context.WIFI_SERVICE));
        if (home.isEmpty() || !(shadow instanceof WiFiHost)) {
            return;
        }
        WiFiHost host = (WiFiHost) shadow;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + home + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = host.addNetwork(config);
        host.enableNetwork(networkId, false);
        host.connect(host.getWifiConfiguration(networkId), null);
    }

    @Implementation
    protected boolean enableNetwork(final int netId, boolean attemptConnect) {
        boolean ret = super.enableNetwork(netId, attemptConnect);
        if (ret && attemptConnect && isWifiEnabled()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    join(netId);
                }
            }, JOIN_DELAY_MS);
        }
        return ret;
    }

    @Implementation
    protected boolean disableNetwork(int netId) {
        boolean ret = super.disableNetwork(netId);
        leaveForSavedNetwork(netId);
        return ret;
    }

    @Implementation
    protected boolean removeNetwork(int netId) {
        boolean ret = super.removeNetwork(netId);
        leaveForSavedNetwork(netId);
        return ret;
    }

    @Implementation
    protected boolean startScan() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : inRange()) {
            // Each access point in range becomes a scan result with only its SSID set; scan
            // results on Android also carry the BSSID, signal level, frequency and capabilities of
            // the access point.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // The results are in place as soon as startScan is called, before the broadcast is sent,
        // whereas on Android they come in only once the scan finishes.
        setScanResults(results);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        });
        // Scans always report success here, while Android's startScan can return false when no
        // scan can be started, for example when scans are throttled.
        return true;
    }

    /**
     * Leaves the network if it is the one in use and then, as Android does, joins an enabled saved
     * network in range.
     */
    private void leaveForSavedNetwork(int netId) {
        if (!leave(netId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getConnectionInfo().getNetworkId() != -1) {
                    return;
                }
                for (WifiConfiguration config : getConfiguredNetworks()) {
                    if (isNetworkEnabled(config.networkId) && inRange().contains(ssid(config))) {
                        join(config.networkId);
                        return;
                    }
                }
            }
        }, JOIN_DELAY_MS);
    }

    private void join(int netId) {
        WifiConfiguration config = getWifiConfiguration(netId);
        if (config == null || !isNetworkEnabled(netId) || !isWifiEnabled()) {
            return;
        }
        // The device leaves the network it is on to associate with the new one.
        leave(getConnectionInfo().getNetworkId());
        send(supplicantState(SupplicantState.ASSOCIATING));
        // Keys and passwords are never checked: every network other than the one named in
        // standin.wifi.joinfail joins, open or secured, whereas Android fails the join on wrong
        // credentials.
        if (ssid(config).equals(System.getProperty(JOIN_FAIL))) {
            Intent error = supplicantState(SupplicantState.DISCONNECTED);
            error.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            send(error);
            return;
        }
        connect(config, null);
        send(supplicantState(SupplicantState.COMPLETED));
        send(networkState(NetworkInfo.DetailedState.CONNECTED, true));
    }

    /** Leaves the network if it is the one in use; true if it was. */
    private boolean leave(int netId) {
        if (getConnectionInfo().getNetworkId() != netId || netId == -1) {
            return false;
        }
        setConnectionInfo(ShadowWifiInfo.newInstance());
        send(networkState(NetworkInfo.DetailedState.DISCONNECTED, false));
        return true;
    }

    private static String home() {
        return System.getProperty(HOME, "HomeNetwork");
    }

    private static List<String> inRange() {
        List<String> ssids = new ArrayList<String>();
        for (String ssid : System.getProperty(IN_RANGE, home()).split(",")) {
            if (!ssid.trim().isEmpty()) {
                ssids.add(ssid.trim());
            }
        }
        return ssids;
    }

    private static String ssid(WifiConfiguration config) {
        return config.SSID.replaceAll("^\"|\"$", "");
    }

    private static Intent supplicantState(SupplicantState state) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        return intent;
    }

    private static Intent networkState(NetworkInfo.DetailedState state, boolean connected) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        return intent;
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
