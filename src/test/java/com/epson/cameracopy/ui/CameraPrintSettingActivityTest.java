/*
 * Exercises CameraPrintSettingActivity, the print settings screen used for camera copies, against
 * the printer StandInPrinter describes. Settings live in the "PrintSetting" preferences, and the
 * printer's supported media and area info live in files at CommonDefine paths. setUp wipes both,
 * along with saved IP printer records, so every test starts with no printer and nothing cached.
 * Opening the screen with a saved printer starts a query chain off the main thread, so tests pump
 * the main looper until the media files and views settle. Option rows open PrinterInfoDetail and
 * the printer row opens CameraPrinterSearchActivity; the tests deliver their results by hand, and
 * Done or Cancel decides what is kept.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import epson.print.CommonDefine;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.screen.PrinterInfoDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class CameraPrintSettingActivityTest {
    /**
     * This is the result code the screen sets when Done is pressed.
     */
    private static final int SETTING_DONE = 3;

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared preferences are in place before the screen
        // reads them.
        prefs.edit().clear().commit();
        // The current, saved and previous copies of the media and area files are deleted, so file
        // checks only see what this test's query wrote.
        for (String f : new String[] {CommonDefine.SUPPORTED_MEDIA, CommonDefine.SAVE_SUPPORTED_MEDIA,
                CommonDefine.PRE_SUPPORTED_MEDIA, CommonDefine.AREA_INFO, CommonDefine.SAVE_AREA_INFO,
                CommonDefine.PRE_AREA_INFO}) {
            new File(f).delete();
        }
        // Registered IP printer records are kept as files in this folder; emptying it drops
        // records left by earlier tests.
        File[] records = new File(CommonDefine.INFO_FOLDER_IPPRINTER).listFiles();
        for (int i = 0; records != null && i < records.length; i++) {
            records[i].delete();
        }
    }

    /** The stand-in printer saved as the current one, as the hand-over from another app saves it. */
    private void saveStandInPrinter() {
        // Location 1 and paper size 0 form the baseline; tests that need another size or location
        // overwrite them afterwards.
        prefs.edit().putString("PRINTER_NAME", StandInPrinter.name()).putString("PRINTER_ID", StandInPrinter.id())
                .putString("PRINTER_IP", StandInPrinter.ip()).putString("PRINTER_SERIAL", StandInPrinter.serial())
                .putInt("PRINTER_LOCATION", 1).putInt("PAPER_SIZE", 0).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds of 100 ms looper time plus a 20 ms real sleep, stopping early once
        // the condition holds. A last idle then runs anything the final round posted, and the
        // check happens once at the end.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the query chain has run to its end and committed the printer's media lists. */
    private static void waitLoaded(final Activity a) throws InterruptedException {
        // The media file existing is not enough on its own; the view found under that id must also
        // report GONE before the screen counts as settled.
        waitFor(() -> new File(CommonDefine.PRE_SUPPORTED_MEDIA).exists()
                && a.findViewById(android.R.attr.theme).getVisibility() == View.GONE);
    }

    private ActivityController<CameraPrintSettingActivity> open() {
        Intent intent = new Intent(context, CameraPrintSettingActivity.class).putExtra("PRINT_DOCUMENT", true)
                .putExtra("SHEETS", 1);
        // setup takes the activity through create, start and resume, so the query chain for a
        // saved printer is already under way on return.
        return Robolectric.buildActivity(CameraPrintSettingActivity.class, intent).setup();
    }

    /** Picks row pos on the detail screen started for the last tapped row and hands the choice back. */
    private static void choose(Activity settings, int pos) throws InterruptedException {
        // The row tap must have started PrinterInfoDetail for a result; the test builds the detail
        // screen from that same intent so it gets the current value and the choices.
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PrinterInfoDetail.class.getName(), started.getComponent().getClassName());
        PrinterInfoDetail detail = Robolectric.buildActivity(PrinterInfoDetail.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = detail.findViewById(android.R.id.list);
        // populateItems lays out the list rows so that performItemClick can reach row pos.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(pos);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The detail screen's result intent is handed back under the original request, as the
        // system would route it.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
    }

    // The screen shows the saved printer and asks it for the media it supports.
    @Test
    public void opensWithSavedPrinterAndFillsOptionsFromIt() throws Exception {
        saveStandInPrinter();
        // Size 15 and type 0 are saved; the assertions below show what the printer's answer turns
        // them into.
        prefs.edit().putInt("PAPER_SIZE", 15).putInt("PAPER_TYPE", 0).commit();
        CameraPrintSettingActivity a = open().get();
        // The title text sits in a view from the wifidirect package's R, not this app's R.
        assertEquals(context.getString(R.string.str_btn_printer_settings),
                text(a, com.epson.iprint.wifidirect.R.id.title));
        // The labels are only final after the media query has finished, so the checks wait for it
        // first.
        waitLoaded(a);

        assertEquals(StandInPrinter.name(), text(a, R.id.printer_name));
        // size L is offered but plain paper is not, so the type falls to the first one it takes
        assertEquals(context.getString(R.string.EPS_MSID_L), text(a, R.id.paper_size_info));
        assertEquals(context.getString(R.string.EPS_MTID_PHOTOINKJET), text(a, R.id.paper_type_info));
        assertEquals(context.getString(R.string.EPS_MQID_STANDARD), text(a, R.id.quality_info));
        assertTrue(visible(a, R.id.paper_size_next_screen_imv));
        assertTrue(visible(a, R.id.quality_next_screen_imv));
        // one source only: shown as automatic, without an arrow
        assertEquals(context.getString(R.string.EPS_MPID_AUTO), text(a, R.id.paper_source_info));
        assertFalse(visible(a, R.id.paper_source_next_screen_imv));
        assertEquals(context.getString(R.string.EPS_CM_COLOR), text(a, R.id.color_info));
        // the camera-copy screen hides the rows it does not use
        assertFalse(visible(a, R.id.duplex));
        assertFalse(visible(a, R.id.changecolor));
        assertFalse(visible(a, R.id.page_range_setting));
    }

    @Test
    public void withoutPrinterShowsSavedValuesOnly() throws Exception {
        // No printer is saved, so the screen has nothing to ask and shows the stored paper size
        // and copies as they are.
        prefs.edit().putInt("PAPER_SIZE", 1).putInt("COPIES", 4).commit();
        CameraPrintSettingActivity a = open().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The name row shows the str_lbl_title_scan text when no printer is set.
        assertEquals(context.getString(R.string.str_lbl_title_scan), text(a, R.id.printer_name));
        assertEquals(context.getString(R.string.EPS_MSID_LETTER), text(a, R.id.paper_size_info));
        assertEquals("4", text(a, R.id.copies));
        // No supported-media file appears, so no query ran.
        assertFalse(new File(CommonDefine.SUPPORTED_MEDIA).exists());
    }

    // A row opens the list of supported values; the choice comes back and the lists that
    // depend on it are asked again. Copies change with - and +.
    @Test
    public void choosingAnOptionRequeriesTheDependentLists() throws Exception {
        saveStandInPrinter();
        CameraPrintSettingActivity a = open().get();
        waitLoaded(a);
        // The baseline saved by saveStandInPrinter opens on A4 plain paper, whose only layout
        // leaves the layout row without an arrow.
        assertEquals(context.getString(R.string.EPS_MSID_A4), text(a, R.id.paper_size_info));
        assertEquals(context.getString(R.string.EPS_MTID_PLAIN), text(a, R.id.paper_type_info));
        assertFalse(visible(a, R.id.layout_next_screen_imv)); // plain A4: borders only

        a.findViewById(R.id.paper_type).performClick();
        Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
        // The detail request carries the current type's position as curValue, here 0 for plain
        // paper.
        assertEquals(0, started.getIntExtra("curValue", -1));
        choose(a, 1); // photo inkjet paper
        // A new type makes the screen ask again for its layouts, so the test waits for the layout
        // label and its arrow, then for the whole chain.
        waitFor(() -> text(a, R.id.layout_info).length() > 0 && visible(a, R.id.layout_next_screen_imv));
        assertEquals(context.getString(R.string.EPS_MTID_PHOTOINKJET), text(a, R.id.paper_type_info));
        waitLoaded(a);

        // its layouts are now borderless and borders
        a.findViewById(R.id.layout).performClick();
        // Row 0 of the new layout list is borderless.
        choose(a, 0);
        assertEquals(context.getString(R.string.EPS_MLID_BORDERLESS), text(a, R.id.layout_info));

        // copies stay within 1..30
        assertEquals("1", text(a, R.id.copies));
        // At 1 copy the minus button is disabled. Two plus taps give 3, and one minus tap gives 2,
        // which enables minus again.
        assertFalse(a.findViewById(R.id.copies_minus_button).isEnabled());
        a.findViewById(R.id.copies_plus_button).performClick();
        a.findViewById(R.id.copies_plus_button).performClick();
        assertEquals("3", text(a, R.id.copies));
        a.findViewById(R.id.copies_minus_button).performClick();
        assertEquals("2", text(a, R.id.copies));
        assertTrue(a.findViewById(R.id.copies_minus_button).isEnabled());
    }

    // Done saves the settings and the printer and returns SETTING_DONE; Cancel keeps what was
    // saved and undoes the printer records edited meanwhile.
    @Test
    public void doneSavesAndCancelRestores() throws Exception {
        saveStandInPrinter();
        CameraPrintSettingActivity a = open().get();
        waitLoaded(a);
        a.findViewById(R.id.copies_plus_button).performClick();
        // Done after one plus tap stores 2 copies and the unchanged paper size. It also makes the
        // printer current with its id and language, and writes the saved media file.
        a.findViewById(R.id.save_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(SETTING_DONE, shadowOf(a).getResultCode());
        assertEquals(2, prefs.getInt("COPIES", 0));
        assertEquals(0, prefs.getInt("PAPER_SIZE", -1));
        assertEquals(StandInPrinter.id(), MyPrinter.getCurPrinter(context).getPrinterId());
        assertEquals(StandInPrinter.lang(), MyPrinter.getCurPrinter(context).getLang());
        assertTrue(new File(CommonDefine.SAVE_SUPPORTED_MEDIA).exists());

        // an IP printer registered while the screen is open is kept only by Done
        EPPrinterInfo info = new EPPrinterInfo();
        info.printerID = "IP0001";
        info.userDefName = "Office";
        CameraPrintSettingActivity b = open().get();
        waitLoaded(b);
        // The record is written while screen b is open; Cancel must remove it and keep the earlier
        // 2 copies, ignoring b's plus tap.
        new EPPrinterManager(context).saveIPPrinterInfo("IP0001", info);
        b.findViewById(R.id.copies_plus_button).performClick();
        b.findViewById(R.id.cancel_button).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertEquals(2, prefs.getInt("COPIES", 0));
        assertNull(new EPPrinterManager(context).loadIpPrinterInfo("IP0001"));

        CameraPrintSettingActivity c = open().get();
        waitLoaded(c);
        // The same edit followed by Done keeps the record.
        new EPPrinterManager(context).saveIPPrinterInfo("IP0001", info);
        c.findViewById(R.id.save_button).performClick();
        assertEquals("Office", new EPPrinterManager(context).loadIpPrinterInfo("IP0001").userDefName);
    }

    // The printer row opens the printer search; the printer chosen there is probed and the
    // options come from it.
    @Test
    public void printerRowOpensSearchAndProbesTheChosenPrinter() throws Exception {
        // No printer is saved, only paper size 15, so the printer can only come from the search.
        prefs.edit().putInt("PAPER_SIZE", 15).commit();
        CameraPrintSettingActivity a = open().get();
        a.findViewById(R.id.printer).performClick();
        // The search screen may start from posted work, so the test waits for the request to
        // appear.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CameraPrinterSearchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("PRINTER_LOCATION"));

        MyPrinter chosen = new MyPrinter(StandInPrinter.name(), StandInPrinter.ip(), StandInPrinter.id(),
                StandInPrinter.serial(), null, 1);
        // The search result carries the chosen printer as the myprinter extra and a null simpleap
        // extra.
        Intent result = new Intent().putExtra("myprinter", chosen).putExtra("simpleap", (String) null);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        waitLoaded(a);
        assertEquals(StandInPrinter.name(), text(a, R.id.printer_name));
        assertEquals(context.getString(R.string.EPS_MSID_L), text(a, R.id.paper_size_info));
        // Picking a printer through the search sets RE_SEARCH in the preferences.
        assertTrue(prefs.getBoolean("RE_SEARCH", false));
        a.findViewById(R.id.save_button).performClick();
        assertEquals(StandInPrinter.name(), MyPrinter.getCurPrinter(context).getName());
        // Done stores the searched printer as current, with location 1.
        assertEquals(1, MyPrinter.getCurPrinter(context).getLocation());
    }

    // An IP printer whose record is deleted while the search is open is dropped when the search
    // comes back without a choice; until then it shows under the name the user gave it.
    @Test
    public void ipPrinterWhoseRecordIsGoneIsDropped() throws Exception {
        EPPrinterInfo info = new EPPrinterInfo();
        info.printerID = StandInPrinter.id();
        info.userDefName = "Office";
        EPPrinterManager manager = new EPPrinterManager(context);
        manager.saveIPPrinterInfo(StandInPrinter.id(), info);
        // The committed record survives Cancel, unlike records saved while the screen is open.
        manager.commitIPPrinterInfo();
        saveStandInPrinter();
        // With location 3, the name row shows the record's userDefName instead of the printer's
        // own name.
        prefs.edit().putInt("PRINTER_LOCATION", 3).commit();
        CameraPrintSettingActivity a = open().get();
        waitLoaded(a);
        assertEquals("Office", text(a, R.id.printer_name));

        a.findViewById(R.id.printer).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // The search request carries the current printer's location.
        assertEquals(3, started.getIntExtra("PRINTER_LOCATION", 0));
        manager.deleteIpPrinterInfo(StandInPrinter.id());
        // The record is deleted while the search is open, and a cancelled search then makes the
        // screen drop the printer whose record is gone.
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.str_lbl_title_scan), text(a, R.id.printer_name));
        a.findViewById(R.id.save_button).performClick();
        // Done then saves no printer id, and the deleted record is not brought back.
        assertNull(MyPrinter.getCurPrinter(context).getPrinterId());
        assertNull(manager.loadIpPrinterInfo(StandInPrinter.id()));
    }

    // A saved printer that does not answer: the media query fails, the error is shown and the
    // printer is dropped.
    @Test
    public void printerThatDoesNotAnswerIsDropped() throws Exception {
        saveStandInPrinter();
        // The property makes the printer stop answering; the finally block clears it so later
        // tests get a printer that answers.
        System.setProperty(StandInPrinter.OFFLINE, "true");
        try {
            offlinePrinterIsDropped();
        } finally {
            System.clearProperty(StandInPrinter.OFFLINE);
        }
    }

    private void offlinePrinterIsDropped() throws Exception {
        CameraPrintSettingActivity a = open().get();
        // The failed query shows its error dialog from background work, so the looper is pumped
        // until the dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.epsonconnect_str_error_get_info_from_printer),
                shadowOf(dialog).getMessage().toString());
        // The printer is already dropped from the name row while the dialog is still up.
        assertEquals(context.getString(R.string.str_lbl_title_scan), text(a, R.id.printer_name));
        // The negative button closes the dialog, and Done afterwards still returns SETTING_DONE.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        assertEquals(SETTING_DONE, shadowOf(a).getResultCode());
        assertNull(MyPrinter.getCurPrinter(context).getPrinterId());
        // getCurPrinter still returns an object, only one without a printer id.
        assertNotNull(MyPrinter.getCurPrinter(context));
    }
}
