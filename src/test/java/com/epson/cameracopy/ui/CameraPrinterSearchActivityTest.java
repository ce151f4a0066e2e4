/*
 * Drives the printer search screen under Robolectric. One test opens it from the print settings
 * screen's printer row, waits for the background search to list one printer, taps it, and feeds
 * the returned intent back into settings. The other makes the search find nothing and leaves with
 * Back. Both poll through waitFor, which advances the main looper's clock so results posted from
 * other threads get delivered. The StandInPrinter.OFFLINE system property decides whether a
 * printer is found, and tearDown clears it.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.iprint.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.cameracopy.R;

import epson.print.MyPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class CameraPrinterSearchActivityTest {

    /**
     * System properties outlive a test, so the property that emptySearchThenBackCancels sets is
     * cleared after every test to keep it from reaching the next one.
     */
    @After
    public void tearDown() {
        System.clearProperty(StandInPrinter.OFFLINE);
    }

    /**
     * Polls done up to 200 times. Each round runs main-looper tasks due in the next 50 ms of
     * virtual time, then sleeps 10 ms of real time so background threads can post. The budget is
     * about 10 s of virtual time and at least 2 s of real time, and the final assert fails with
     * "timed out" if done never became true.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Settings' printer row opens the search; the printer found and tapped comes back to settings,
     * and saving it, found off a Simple AP, clears the access point stored for an earlier printer.
     */
    @Test
    public void printerRowSearchesAndReturnsTappedPrinter() {
        // Stores an access point under the "printer" key for an earlier printer, so the assertNull
        // at the end shows that saving a printer found without one removes it.
        WiFiDirectManager.setAutoConnectSSID(RuntimeEnvironment.getApplication(), "DIRECT-5A3C91", "printer", "old");
        Intent start = new Intent().putExtra("PRINT_DOCUMENT", true).putExtra("SHEETS", 1);
        CameraPrintSettingActivity settings =
                Robolectric.buildActivity(CameraPrintSettingActivity.class, start).setup().get();
        ShadowActivity settingsShadow = shadowOf(settings);
        settings.findViewById(R.id.printer).performClick();
        // The click may start the search asynchronously, so the test waits until a
        // started-for-result intent is queued before taking it.
        waitFor(() -> settingsShadow.peekNextStartedActivityForResult() != null);
        // The same intent is handed back to receiveResult below, so settings matches the result to
        // this request.
        ShadowActivity.IntentForResult search = settingsShadow.getNextStartedActivityForResult();
        assertEquals(CameraPrinterSearchActivity.class.getName(), search.intent.getComponent().getClassName());

        // Builds the search screen from exactly the intent settings sent, so any extras settings
        // adds reach it.
        CameraPrinterSearchActivity activity =
                Robolectric.buildActivity(CameraPrinterSearchActivity.class, search.intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // The adapter fills while the search is still running, so wait until it holds exactly one
        // printer.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(StandInPrinter.name(), ((MyPrinter) list.getAdapter().getItem(0)).getName());
        // The detail line changes to the local-search text separately from the list filling, so it
        // gets its own wait.
        waitFor(() -> ((TextView) activity.findViewById(R.id.detail)).getText().toString()
                .equals(activity.getString(R.string.str_detailtext_local)));

        shadowOf(list).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MyPrinter printer = result.getParcelableExtra("myprinter");
        assertEquals(StandInPrinter.id(), printer.getPrinterId());
        assertEquals(StandInPrinter.ip(), printer.getIp());
        assertEquals(1, printer.getLocation());
        // An empty "simpleap" extra is the case whose save, checked below, removes the stored
        // access point.
        assertEquals("", result.getStringExtra("simpleap"));

        // Delivers the search result to settings as if the search screen had returned.
        settingsShadow.receiveResult(search.intent, Activity.RESULT_OK, result);
        assertEquals(StandInPrinter.name(),
                ((TextView) settings.findViewById(R.id.printer_name)).getText().toString());
        // Saving happens after the result is received, so the stored entry for "printer" must be
        // gone.
        settings.findViewById(R.id.save_button).performClick();
        assertNull(WiFiDirectManager.getAutoConnectSSID(settings, "printer"));
    }

    /** A search that finds nothing says so; Back then cancels without a printer. */
    @Test
    public void emptySearchThenBackCancels() {
        // Makes the search find no printer; tearDown removes the property again.
        System.setProperty(StandInPrinter.OFFLINE, "true");
        CameraPrinterSearchActivity activity =
                Robolectric.buildActivity(CameraPrinterSearchActivity.class, new Intent()).setup().get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.detail)).getText().toString()
                .equals(activity.getString(R.string.str_printer_search_result_none)));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        // Back finishes with RESULT_CANCELED and no result intent, so the caller gets no printer.
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
