/*
 * Checks how an NFC tag intent becomes printer connection data, and how that data decides whether
 * the current printer or scanner must change. It also checks that the Simple AP connect screen
 * claims NFC dispatch while it is in front. The two static helpers build tag intents by wrapping
 * MIME-media records in one NDEF message under EXTRA_NDEF_MESSAGES, the extra parseNECTag reads.
 */
package com.epson.iprint.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NfcTagUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a MIME-media record whose ID, type and payload are the platform-default bytes of the
     * given strings; the tests tell records apart by their ID, EPSON or MAC_ADDRESS.
     */
    private static NdefRecord record(String id, String mime, String payload) {
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mime.getBytes(), id.getBytes(), payload.getBytes());
    }

    private static Intent tag(NdefRecord... records) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
    }

    @Test
    public void tagGivesThePrintersConnectionData() {
        NfcTagUtils.EpsonNfcConnectInfo info = NfcTagUtils.parseNECTag(tag(
                record("EPSON", "text/plain", "printer"),
                record("MAC_ADDRESS", "text/plain", "a4ee57123456")));

        // The lower-case payload a4ee57123456 comes back upper-cased. The P2P address differs only
        // in its first octet, A4 becoming A6. The SSID is DIRECT- plus the last six digits 123456,
        // and the password is the MAC itself.
        assertEquals("A4EE57123456", info.macAdress);
        assertEquals("A6EE57123456", info.macAdressP2P);
        assertEquals("DIRECT-123456", info.ssid);
        assertEquals("A4EE57123456", info.password);
        assertTrue(WiFiUtils.isSimpleAP(info.ssid));
        assertFalse(WiFiUtils.isSimpleAPFY13WiFiDirect(info.ssid));

        // The printer whose ID carries the tag's MAC needs no change; another does.
        assertFalse(NfcTagUtils.isNeedChangePrinter(app, "PRN-A4EE57123456", info));
        assertTrue(NfcTagUtils.isNeedChangePrinter(app, "PRN-A4EE57999999", info));
        // An ID that does not carry the tag's MAC at all also needs a change.
        assertTrue(NfcTagUtils.isNeedChangePrinter(app, "STANDIN0001", info));
        // A match on the P2P address counts only while the tag's Simple AP is disabled.
        assertTrue(NfcTagUtils.isNeedChangeScanner(app, "SCN-A6EE57123456", info));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // Saved networks keep their SSID in double quotes, so the tag's SSID is quoted to match.
        config.SSID = "\"" + info.ssid + "\"";
        config.status = WifiConfiguration.Status.DISABLED;
        wm.addNetwork(config);
        // With that network stored as disabled, the same scanner ID now needs no change.
        assertFalse(NfcTagUtils.isNeedChangeScanner(app, "SCN-A6EE57123456", info));
    }

    @Test
    public void tagWithoutBothRecordsOrWithOtherTypeGivesNothing() {
        // An intent without the NDEF extra, a tag with only the MAC record, and a MAC record of
        // another MIME type each give null rather than partial data.
        assertNull(NfcTagUtils.parseNECTag(new Intent()));
        assertNull(NfcTagUtils.parseNECTag(tag(record("MAC_ADDRESS", "text/plain", "a4ee57123456"))));
        assertNull(NfcTagUtils.parseNECTag(tag(record("EPSON", "text/plain", "printer"),
                record("MAC_ADDRESS", "text/html", "a4ee57123456"))));
    }

    @Test
    public void connectScreenHoldsTagsWhileShown() {
        // Without the NFC feature the default adapter would be null and the screen could not
        // enable dispatch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent intent = new Intent(app, ActivityConnectSimpleAP.class)
                .putExtra(ActivityConnectSimpleAP.APNAME, "DIRECT-123456");
        ActivityController<ActivityConnectSimpleAP> screen =
                Robolectric.buildActivity(ActivityConnectSimpleAP.class, intent).setup();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // Once set up, the screen is the adapter's foreground-dispatch activity, and the pending
        // intent it registered points back at the screen's own class.
        assertSame(screen.get(), shadowOf(adapter).getEnabledActivity());
        assertEquals(ActivityConnectSimpleAP.class.getName(),
                shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().getComponent().getClassName());

        // Pausing hands dispatch back, so the adapter records the same screen as disabled.
        screen.pause();
        assertSame(screen.get(), shadowOf(adapter).getDisabledActivity());
        screen.destroy();
    }
}
