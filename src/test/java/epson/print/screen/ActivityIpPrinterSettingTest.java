/*
 * Drives the IP printer registration screen under Robolectric. Each test opens the screen, types
 * an address and presses Save through the save helper. It then checks either the refusal message
 * raised or the result intent and the record EPPrinterManager keeps. The screen probes the address
 * through its static mPrinter driver, which one test swaps for a subclass and restores. Stored IP
 * records and the StandInPrinter offline property outlive a test, so setUp deletes the two ids
 * used here and tearDown clears the property. One test also runs the search screen's IP tab, to
 * check that the registered printer flows back to it as the chosen printer.
 */
package epson.print.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.epson.cameracopy.ui.CameraPrinterSearchActivityTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.epson.cameracopy.ui.CameraPrinterSearchActivity;
import com.epson.mobilephone.cameracopy.R;

import epson.maintain.MaintainPrinter;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class ActivityIpPrinterSettingTest {

    private Context context;
    private EPPrinterManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = new EPPrinterManager(context);
        // refusesWhatTheProbeFinds stores records under both ids. Left in place, the
        // StandInPrinter id would make every add end with the already-registered message, so both
        // records are deleted and the deletions committed before each test.
        manager.deleteIpPrinterInfo(StandInPrinter.id());
        manager.deleteIpPrinterInfo("OTHER0001");
        manager.commitIPPrinterInfo();
    }

    @After
    public void tearDown() {
        // Cleared here as well as inside the test, so a failed assertion made while offline does
        // not leave the printer offline for the next test.
        System.clearProperty(StandInPrinter.OFFLINE);
    }

    private ActivityIpPrinterSetting open(Intent intent) {
        // Whatever target the intent had, it is pointed at the setting screen. setup() takes the
        // screen through create, start and resume, so its views can be clicked.
        intent.setClass(context, ActivityIpPrinterSetting.class);
        return Robolectric.buildActivity(ActivityIpPrinterSetting.class, intent).setup().get();
    }

    /** Types an address, presses Save and returns the message shown, or null when none. */
    private String save(ActivityIpPrinterSetting activity, String ip) {
        // Taken before the click, so that a dialog left from an earlier save is not mistaken for
        // the answer to this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) activity.findViewById(R.id.printer_ip_address_edit)).setText(ip);
        activity.findViewById(R.id.save_button).performClick();
        // Save ends either by finishing the screen or by showing a new dialog, and waitFor polls
        // until one of the two happens.
        waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A finished screen with no new dialog counts as success and is reported as null.
        return dialog == before ? null : shadowOf(dialog).getMessage().toString();
    }

    /** From the search screen's IP tab, Add registers the stand-in printer and it becomes the choice. */
    @Test
    public void addFromSearchRegistersPrinterAndChoosesIt() {
        CameraPrinterSearchActivity search =
                Robolectric.buildActivity(CameraPrinterSearchActivity.class, new Intent()).setup().get();
        // Switches to the IP tab, whose function button starts the setting screen for a result.
        // The recorded intent is used below both to open that screen and to hand its result back.
        search.findViewById(R.id.btn_ip).performClick();
        search.findViewById(R.id.function_button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(search).getNextStartedActivityForResult();

        ActivityIpPrinterSetting activity = open(add.intent);
        // Opened from the search screen this way, the setting screen is in add mode, as its title
        // shows.
        assertEquals(context.getString(R.string.str_ipprinter_add),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertNull(save(activity, StandInPrinter.ip()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(StandInPrinter.id(), result.getStringExtra("PRINTER_ID"));
        assertEquals(StandInPrinter.serial(), result.getStringExtra("PRINTER_SERIAL_NO"));
        EPPrinterInfo stored = manager.loadIpPrinterInfo(StandInPrinter.id());
        assertEquals(StandInPrinter.ip(), stored.printerIP);
        // No name was typed, yet the stored userDefName is StandInPrinter's name, so the record is
        // filled from what the probe reported.
        assertEquals(StandInPrinter.name(), stored.userDefName);

        // Handing the result back makes the search screen finish with OK and a MyPrinter for the
        // registered id. Its location is 3, the same printerLocation value the last test stores
        // for an IP record.
        shadowOf(search).receiveResult(add.intent, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        MyPrinter printer = shadowOf(search).getResultIntent().getParcelableExtra("myprinter");
        assertEquals(StandInPrinter.id(), printer.getPrinterId());
        assertEquals(3, printer.getLocation());
    }

    /** A probe ending with the scanner-not-useful code (-1306) still registers the device. */
    @Test
    public void scannerNotUsefulProbeStillSaves() {
        // mPrinter is static, so the swap reaches the screen opened below. It must be undone in
        // finally, or every later test would probe through this subclass.
        MaintainPrinter driver = ActivityIpPrinterSetting.mPrinter;
        ActivityIpPrinterSetting.mPrinter = new MaintainPrinter() {
            @Override
            public int doProbePrinter(int timeout, String id, String ip, int location) {
                // The real probe still runs and reaches the device; only its return value is
                // replaced by -1306.
                super.doProbePrinter(timeout, id, ip, location);
                return -1306;
            }
        };
        try {
            ActivityIpPrinterSetting activity = open(new Intent());
            assertNull(save(activity, StandInPrinter.ip()));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The record is stored under the StandInPrinter id even though the probe returned
            // -1306.
            assertNotNull(manager.loadIpPrinterInfo(StandInPrinter.id()));
        } finally {
            ActivityIpPrinterSetting.mPrinter = driver;
        }
    }

    /** Empty and malformed addresses are refused before any probe. */
    @Test
    public void refusesEmptyOrMalformedAddress() {
        ActivityIpPrinterSetting activity = open(new Intent());
        // Each refused save leaves the screen open, so one screen serves all three addresses.
        // 127.0.1 has only three parts and 127.0.0.x has a non-digit part.
        assertEquals(context.getString(R.string.str_ipprinter_ip_null), save(activity, ""));
        assertEquals(context.getString(R.string.str_ipprinter_ip_fomaterror), save(activity, "127.0.1"));
        assertEquals(context.getString(R.string.str_ipprinter_ip_fomaterror), save(activity, "127.0.0.x"));
        assertFalse(activity.isFinishing());
    }

    /** No answer, another printer at the address, a printer already registered: each refused. */
    @Test
    public void refusesWhatTheProbeFinds() {
        // With the offline property set, the address gives no answer and the communication error
        // is shown.
        System.setProperty(StandInPrinter.OFFLINE, "true");
        ActivityIpPrinterSetting activity = open(new Intent());
        assertEquals(context.getString(R.string.EPS_PRNERR_COMM3), save(activity, StandInPrinter.ip()));
        System.clearProperty(StandInPrinter.OFFLINE);

        EPPrinterInfo other = new EPPrinterInfo();
        other.userDefName = "Office";
        other.printerID = "OTHER0001";
        other.printerIP = StandInPrinter.ip();
        other.printerLocation = 3;
        manager.saveIPPrinterInfo(other.printerID, other);
        // PRINTER_KEY opens the stored OTHER0001 record for editing and fills the name field from
        // it.
        activity = open(new Intent().putExtra("PRINTER_KEY", "OTHER0001"));
        assertEquals("Office", ((TextView) activity.findViewById(R.id.printer_name_edit)).getText().toString());
        // The address answers with the StandInPrinter id instead of OTHER0001, so the edit is
        // refused.
        assertEquals(context.getString(R.string.str_ipprinter_comerror_edit), save(activity, StandInPrinter.ip()));
        ((TextView) activity.findViewById(R.id.printer_name_edit)).setText("");
        // With the name emptied, the empty-name message is shown in place of the probe's refusal.
        assertEquals(context.getString(R.string.epsonconnect_str_printer_name_error_empty),
                save(activity, StandInPrinter.ip()));
        // Refused edits leave the existing record in place.
        assertNotNull(manager.loadIpPrinterInfo("OTHER0001"));

        EPPrinterInfo same = new EPPrinterInfo();
        same.printerID = StandInPrinter.id();
        // A record holding only the id is enough to make a new add of the same printer count as
        // already registered.
        manager.saveIPPrinterInfo(same.printerID, same);
        activity = open(new Intent());
        assertEquals(context.getString(R.string.str_ipprinter_registed_already), save(activity, StandInPrinter.ip()));
        assertFalse(activity.isFinishing());
    }
}
