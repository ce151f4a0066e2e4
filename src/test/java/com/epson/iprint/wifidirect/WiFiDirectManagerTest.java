/*
 * Drives the Simple AP connection screens end to end: joining a known or new printer access point,
 * turning Wi-Fi on first, the Wi-Fi Direct set-up flow, per-type storage of the auto-connect SSID,
 * and the cancel paths for a failed join, an AP out of range, or no printer answering. Each test
 * starts a screen through a WiFiDirectManager call, takes the intent that call started for result
 * on the caller, and builds that screen itself, because results between built activities are not
 * passed on automatically. System properties steer the printer search and the Wi-Fi join and are
 * cleared after each test.
 */
package com.epson.iprint.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WiFiDirectManagerTest {
    private static final String AP = "DIRECT-A1B2C3";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow exposes the stored configurations and their enabled state for the assertions.
     */
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager wifi = shadowOf(wm);
    /**
     * A plain activity that serves only as the screen that starts others for result; tests read
     * the next started intent from its shadow.
     */
    private Activity caller;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The name and ID the found printer reports; the tests expect them back in the result
        // extras.
        System.setProperty("standin.printer.name", "Printer One");
        System.setProperty("standin.printer.id", "ID0001");
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so every one a test may set is cleared here to
        // keep later tests unaffected.
        System.clearProperty("standin.printer.name");
        System.clearProperty("standin.printer.id");
        System.clearProperty("standin.printer.offline");
        System.clearProperty("standin.wifi.joinfail");
        System.clearProperty("standin.wifi.inrange");
    }

    /** Starts the screen the caller asked for and runs it until it finishes. */
    private Activity run(Intent intent) throws InterruptedException {
        Activity screen = Robolectric.buildActivity(ActivityConnectSimpleAP.class, intent).setup().get();
        // Runs up to 300 rounds, each advancing the main looper 500 ms of virtual time, so at most
        // 150 s of screen time pass; the caller reads the result from the returned screen whether
        // it finished or not.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10); // the screen's AsyncTasks run on real threads
        }
        return screen;
    }

    private int addNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        // Returns the network ID WifiManager assigns, used later to look up the stored
        // configuration and its enabled state.
        return wm.addNetwork(config);
    }

    private void inRange(String ssid) {
        // The in-range list always keeps HomeNetwork, the network the device starts on, and adds
        // the given SSID after a comma.
        System.setProperty("standin.wifi.inrange", "HomeNetwork," + ssid);
    }

    @Test
    public void connectKnownSimpleApJoinsItAndReturnsThePrinter() throws Exception {
        addNetwork(AP);
        inRange(AP);
        // Nothing is stored for the printer type yet, so no connect is needed even though the AP
        // is known and in range.
        assertFalse(WiFiDirectManager.isNeedConnectSimpleAp(app, "printer"));

        WiFiDirectManager.connectKnownSimpleAP(caller, AP, 7);
        // The caller started ActivityConnectSimpleAP for result; replaying that intent runs the
        // screen as the system would.
        Activity screen = run(shadowOf(caller).getNextStartedActivityForResult().intent);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Printer One", result.getStringExtra("name"));
        assertEquals("127.0.0.1", result.getStringExtra("ip"));
        assertEquals("ID0001", result.getStringExtra("id"));
        // After success the device stays on the printer's AP, and the screen has shown the
        // connected notice.
        assertEquals(AP, WiFiDirectManager.getCurSSID(app));
        assertTrue(WiFiDirectManager.isSimpleAP(app));
        assertEquals(app.getString(R.string.str_notice_wifi_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newSimpleApTurnsWifiOnAndIsLeftWhenDisabled() throws Exception {
        wm.setWifiEnabled(false);
        WiFiDirectManager.connectNewSimpleAP(caller, AP, "secret12", 8);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(ActivityConnectSimpleAP.class, intent).setup().get();

        // Wi-Fi is off: the screen first asks ActivityControlWiFi to turn it on.
        Intent control = shadowOf(screen).getNextStartedActivityForResult().intent;
        // ActivityControlWiFi turns Wi-Fi on and finishes with OK during its own setup, with no
        // user step.
        Activity controlScreen = Robolectric.buildActivity(ActivityControlWiFi.class, control).setup().get();
        assertTrue(controlScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controlScreen).getResultCode());
        assertTrue(wm.isWifiEnabled());
        // The result is handed back by hand, after which the screen goes on to join the AP; the
        // loop allows up to 100 rounds of 500 ms.
        shadowOf(screen).receiveResult(control, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        int id = WiFiUtils.getNetworkId(wm, AP);
        // The new network's passphrase is stored in quotes, as WifiConfiguration expects.
        assertEquals("\"secret12\"", wifi.getWifiConfiguration(id).preSharedKey);
        assertEquals(AP, WiFiDirectManager.getCurSSID(app));

        // Leaving print settings: the stored Simple AP is disabled and the device leaves it.
        WiFiDirectManager.setAutoConnectSSID(app, "\"" + AP + "\"", "printer", "Printer One");
        // Returns true because an SSID is stored for the type; the network stays saved but
        // disabled, and a connect is needed again.
        assertTrue(WiFiDirectManager.disableSimpleAP(app, "printer", "127.0.0.1"));
        assertFalse(wifi.isNetworkEnabled(id));
        assertFalse(WiFiDirectManager.isSimpleAP(app));
        assertTrue(WiFiDirectManager.isNeedConnectSimpleAp(app, "printer"));
    }

    @Test
    public void wifiDirectSetupEndsOnceOnThePrintersAp() {
        WiFiDirectManager.startWiFiDirctSetup(caller, 10);
        Activity setup = Robolectric.buildActivity(ActivityWiFiDirectStart.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        // The wifiSettings button goes through ActivityControlWiFi, which sends the user to the
        // system Wi-Fi settings for result.
        setup.findViewById(R.id.wifiSettings).performClick();
        Intent control = shadowOf(setup).getNextStartedActivityForResult().intent;
        Activity controlScreen = Robolectric.buildActivity(ActivityControlWiFi.class, control).setup().get();
        Intent settings = shadowOf(controlScreen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, settings.getAction());

        // Back from the Wi-Fi settings still on the home network: the set-up screen stays.
        shadowOf(controlScreen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back from the settings, even cancelled, the control screen reports OK; whether
        // set-up ends is decided by the current SSID.
        assertEquals(Activity.RESULT_OK, shadowOf(controlScreen).getResultCode());
        shadowOf(setup).receiveResult(control, Activity.RESULT_OK, null);
        assertFalse(setup.isFinishing());

        // The user joined the printer's network in the settings.
        wm.enableNetwork(addNetwork(AP), true);
        // Lets the network change reach the screen before the next result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same result now finds the device on the printer's AP, so set-up finishes with OK.
        shadowOf(setup).receiveResult(control, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void autoConnectSsidIsKeptPerDeviceTypeWithFallback() {
        WiFiDirectManager.setAutoConnectSSID(app, "\"" + AP + "\"", "printer", "Printer One");
        assertEquals(AP, WiFiDirectManager.getAutoConnectSSID(app, "printer"));
        // A type with nothing of its own, such as other, falls back to the printer entry, while
        // scanner and the empty type give null.
        assertEquals(AP, WiFiDirectManager.getAutoConnectSSID(app, "other"));
        assertNull(WiFiDirectManager.getAutoConnectSSID(app, "scanner"));
        assertNull(WiFiDirectManager.getAutoConnectSSID(app, ""));

        WiFiDirectManager.clearAutoConnectSSID(app, "printer");
        assertNull(WiFiDirectManager.getAutoConnectSSID(app, "printer"));
        assertFalse(WiFiDirectManager.isNeedConnectSimpleAp(app, "printer"));
        // With nothing stored, restoring returns false instead of starting the connect screen.
        assertFalse(WiFiDirectManager.restoreKnownSimpleApForResult(caller, "printer", 9));
        // Nothing stored for the type: nothing to disable.
        assertFalse(WiFiDirectManager.disableSimpleAP(app, "printer", "127.0.0.1"));
    }

    @Test
    public void failedJoinCancelsRemovesTheNetworkAndGoesBackHome() throws Exception {
        // The device starts on HomeNetwork, and the test expects it back there after the failed
        // join.
        assertEquals("HomeNetwork", WiFiDirectManager.getCurSSID(app));
        // As on a phone, the home network's connected state is sticky and reaches each new receiver.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true)));
        // Makes the join of exactly this SSID fail.
        System.setProperty("standin.wifi.joinfail", AP);
        WiFiDirectManager.connectNewSimpleAP(caller, AP, "secret12", 8);
        Activity screen = run(shadowOf(caller).getNextStartedActivityForResult().intent);

        // On failure the screen cancels, removes the network it added so the ID lookup gives -1,
        // and shows the short connect error.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(-1, WiFiUtils.getNetworkId(wm, AP));
        assertEquals(app.getString(R.string.str_error_connecting_printer_short), ShadowToast.getTextOfLatestToast());
        // Gives late network broadcasts about 10 s of virtual time after the screen finished, to
        // show a reconnect to the home network leaves the result unchanged.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("HomeNetwork", WiFiDirectManager.getCurSSID(app));
        // Being back on the home network is no success.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void knownApOutOfRangeOrNoPrinterCancels() throws Exception {
        addNetwork(AP);
        // Here the SSID is stored without quotes.
        WiFiDirectManager.setAutoConnectSSID(app, AP, "printer", "Printer One");
        assertTrue(WiFiDirectManager.restoreKnownSimpleApForResult(caller, "printer", 9));
        // No scan finds the AP before the timeout.
        Activity screen = run(shadowOf(caller).getNextStartedActivityForResult().intent);
        // With no scan result for the AP the screen times out and cancels, and the device stays on
        // HomeNetwork.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("HomeNetwork", WiFiDirectManager.getCurSSID(app));

        // The AP is joined, but no printer answers the search.
        inRange(AP);
        System.setProperty("standin.printer.offline", "true");
        WiFiDirectManager.connectKnownSimpleAP(caller, AP, 7);
        screen = run(shadowOf(caller).getNextStartedActivityForResult().intent);
        // The join succeeds but the printer search finds nothing, so the screen cancels while the
        // device stays on the AP.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(AP, WiFiDirectManager.getCurSSID(app));
    }
}
