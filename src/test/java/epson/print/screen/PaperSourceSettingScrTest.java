/*
 * Runs two settings screens under Robolectric against the PrintSetting preferences. setUp empties
 * those preferences so printer and paper choices from earlier tests do not leak in. The page range
 * test steps the start page up to the end of a three-sheet range, checks that the buttons which
 * would cross stop, and checks that the range comes back in the result. The tray tests start the
 * paper-source screen with an empty tray list, so the screen must fetch trays itself. They idle
 * the main looper in rounds while real time passes. Then they either tap a tray and check the
 * stored paper, or, with no printer stored, check that the list stays empty.
 */
package epson.print.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import standin.StandInPrinter;

// The page range screen and the paper-source screen.
@RunWith(RobolectricTestRunner.class)
public class PaperSourceSettingScrTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    @Test
    public void pageRangeStaysWithinTheSheetsAndComesBack() {
        // A range of 1 to 3 out of 3 sheets: two presses of start plus take the start from 1 to 2
        // to 3.
        Intent intent = new Intent(context, PageRangeSetting.class).putExtra("SHEETS", 3)
                .putExtra("printAll", false).putExtra("startValue", 1).putExtra("endValue", 3);
        PageRangeSetting a = Robolectric.buildActivity(PageRangeSetting.class, intent).setup().get();
        assertEquals(context.getString(R.string.page_range),
                ((TextView) a.findViewById(com.epson.iprint.wifidirect.R.id.title)).getText().toString());
        a.findViewById(R.id.start_page_plus_button).performClick();
        a.findViewById(R.id.start_page_plus_button).performClick();
        // start reached end: both steppers that would cross stop
        assertTrue(!a.findViewById(R.id.start_page_plus_button).isEnabled());
        // End minus stops too, because the end may not go below the start, which is now 3.
        assertTrue(!a.findViewById(R.id.end_page_minus_button).isEnabled());
        a.findViewById(R.id.save_button).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The range comes back as 3 to 3, with printAll still false.
        assertEquals(false, result.getBooleanExtra("printAll", true));
        assertEquals(3, result.getIntExtra("startValue", 0));
        assertEquals(3, result.getIntExtra("endValue", 0));
    }

    @Test
    public void tappingTheTrayTakesItsPaper() throws Exception {
        // A stored printer is what the screen polls. PAPER_SOURCE 1 and COPIES 2 are set so the
        // test can see the tap replace the paper fields and leave copies alone.
        prefs.edit().putString("PRINTER_NAME", StandInPrinter.name()).putString("PRINTER_ID", StandInPrinter.id())
                .putString("PRINTER_IP", StandInPrinter.ip()).putInt("PRINTER_LOCATION", 1)
                .putInt("PAPER_SIZE", 15).putInt("PAPER_TYPE", 3).putInt("PAPER_SOURCE", 1).putInt("COPIES", 2)
                .commit();
        // An empty PAPERSOURCEINFO list gives the screen nothing to show until trays are fetched.
        Intent intent = new Intent(context, PaperSourceSettingScr.class).putExtra("PRINT_DOCUMENT", true)
                .putParcelableArrayListExtra("PAPERSOURCEINFO", new ArrayList<PaperSourceSetting>());
        ActivityController<PaperSourceSettingScr> controller =
                Robolectric.buildActivity(PaperSourceSettingScr.class, intent).setup();
        PaperSourceSettingScr a = controller.get();
        ListView list = a.findViewById(android.R.id.list);
        // Runs up to 200 rounds of 100 ms looper time plus 20 ms real sleep, so work off the main
        // thread can post its result. The loop stops at the first non-empty list.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(StandInPrinter.trays().size(), list.getAdapter().getCount());
        // The checks below read each tray as source, paper size and paper type, in that order.
        int[] tray = StandInPrinter.trays().get(0);
        // Lays out the rows so getChildAt(0) has a view to read.
        shadowOf(list).populateItems();
        assertEquals(context.getString(new epson.print.widgets.MediaInfo.PaperSize().getStringId(tray[1])),
                ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        shadowOf(list).performItemClick(0);
        // 3 is the result code the screen sets when a tray is tapped.
        assertEquals(3, shadowOf(a).getResultCode());
        assertEquals(tray[0], prefs.getInt("PAPER_SOURCE", 0));
        assertEquals(tray[1], prefs.getInt("PAPER_SIZE", -1));
        assertEquals(tray[2], prefs.getInt("PAPER_TYPE", -1));
        // Copies stay as stored; only source, size and type change.
        assertEquals(2, prefs.getInt("COPIES", 0));
        // Runs the rest of the lifecycle so the screen's polling is torn down before the next
        // test.
        controller.pause().stop().destroy();
    }

    /** With no printer to poll, the polling ends at once with a null list: the list stays empty. */
    @Test
    public void pollingEndedWithoutAPrinterLeavesTheListEmpty() throws Exception {
        Intent intent = new Intent(context, PaperSourceSettingScr.class)
                .putParcelableArrayListExtra("PAPERSOURCEINFO", new ArrayList<PaperSourceSetting>());
        ActivityController<PaperSourceSettingScr> controller =
                Robolectric.buildActivity(PaperSourceSettingScr.class, intent).setup();
        // About 4 s of looper time in all; the pause and resume come halfway, after the first 2 s.
        for (int i = 0; i < 40; i++) {
            if (i == 20) {
                controller.pause().resume();  // back to the screen once the service is bound
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListView list = controller.get().findViewById(android.R.id.list);
        // No printer was stored, so nothing ever fills the list.
        assertEquals(0, list.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
