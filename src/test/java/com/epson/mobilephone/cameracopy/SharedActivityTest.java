/*
 * Checks the screen that receives a printer from another app. With the expected action and
 * complete name, ID and IP extras, it stores the printer as current and its SSID for the printer
 * type, then opens the welcome screen. Every path finishes the screen. handOver builds the
 * activity and drains the main looper so queued work runs before the assertions.
 */
package com.epson.mobilephone.cameracopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.epson.iprint.wifidirect.WiFiDirectManager;

import epson.print.MyPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app hands a printer over to this one. */
@RunWith(RobolectricTestRunner.class)
public class SharedActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedActivity handOver(Intent intent) {
        SharedActivity activity = Robolectric.buildActivity(SharedActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent printer(String name, String id, String ip, String ssid) {
        // Every hand-over carries serial X100 and location 3, so only name, ID, IP and SSID vary
        // between tests.
        return new Intent(SharedActivity.INTENT_ACTION)
                .putExtra(SharedActivity.PRINTER_NAME, name)
                .putExtra(SharedActivity.PRINTER_ID, id)
                .putExtra(SharedActivity.PRINTER_IP, ip)
                .putExtra(SharedActivity.PRINTER_SERIAL, "X100")
                .putExtra(SharedActivity.PRINTER_SSID, ssid)
                .putExtra(SharedActivity.PRINTER_LOCATION, 3);
    }

    @Test
    public void storesThePrinterAndOpensTheWelcomeScreen() {
        SharedActivity activity = handOver(printer("Desk Printer", "PRN0042", "127.0.0.1", "\"DIRECT-ab\""));

        MyPrinter stored = MyPrinter.getCurPrinter(app);
        assertEquals("Desk Printer", stored.getName());
        assertEquals("PRN0042", stored.getPrinterId());
        assertEquals("127.0.0.1", stored.getIp());
        assertEquals("X100", stored.getSerialNo());
        assertEquals(3, stored.getLocation());
        // The SSID arrives quoted and is stored without the quotes.
        assertEquals("DIRECT-ab", WiFiDirectManager.getAutoConnectSSID(app, "printer"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incompletePrinterIsNotStoredAndNoSsidClearsTheOldOne() {
        handOver(printer("Desk Printer", "PRN0042", "127.0.0.1", "DIRECT-ab"));
        // The second hand-over has no IP and no SSID.
        SharedActivity activity = handOver(printer("Other", "PRN0099", null, null));

        // The first printer stays current, yet the missing SSID clears the one stored before.
        assertEquals("PRN0042", MyPrinter.getCurPrinter(app).getPrinterId());
        assertNull(WiFiDirectManager.getAutoConnectSSID(app, "printer"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherActionOnlyCloses() {
        SharedActivity activity = handOver(new Intent("some.other.action")
                .putExtra(SharedActivity.PRINTER_NAME, "Desk Printer")
                .putExtra(SharedActivity.PRINTER_ID, "PRN0042")
                .putExtra(SharedActivity.PRINTER_IP, "127.0.0.1"));

        assertTrue(activity.isFinishing());
        // No printer was ever stored in this test, so the current printer has no ID.
        assertNull(MyPrinter.getCurPrinter(app).getPrinterId());
        // With a foreign action no screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
