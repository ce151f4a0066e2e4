/*
 * Runs CameraPrintProgress end to end against a printer configured through standin.printer.*
 * system properties. These properties set where finished pages are written, the printer id, the
 * time per page, an error code and whether the printer answers. Each test builds the screen from
 * an intent carrying one laid-out picture, with print settings saved beforehand. It then pumps the
 * main looper while the printing threads run, and checks the activity's result code and the page
 * bitmaps in the output folder. Properties are cleared in tearDown and again at the start of
 * setUp, so a failed test cannot leave an error or offline setting behind.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.wifidirect.ActivityConnectSimpleAP;
import com.epson.iprint.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.cameracopy.R;

import epson.print.CommonDefine;
import epson.print.MyPrinter;
import epson.print.service.EpsonServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Printing laid-out pages on the stand-in printer, as the preview screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraPrintProgressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final android.content.Context app = RuntimeEnvironment.getApplication();
    private File output;

    @Before
    public void setUp() throws Exception {
        // the screen keeps its service and callback in static fields
        ReflectionHelpers.setStaticField(CameraPrintProgress.class, "mEpsonService", null);
        ReflectionHelpers.setStaticField(CameraPrintProgress.class, "mCallback", null);
        EpsonServiceTest.dropOldCallbacks();
        // Calling tearDown first clears properties an earlier test may have left, before this test
        // sets its own.
        tearDown();
        output = tmp.newFolder("printed");
        System.setProperty("standin.printer.output", output.getPath());
        System.setProperty("standin.printer.id", "PRN0042");
        // 200 ms per page keeps a normal job short; the cancel test raises this so the job is
        // still running when Cancel is pressed.
        System.setProperty("standin.printer.pagetime", "200");
        // Leftover files in the print folder are deleted, so the cancel test's wait for _01.bmp
        // only sees pages of its own job.
        File[] old = new File(CommonDefine.PRINT_FOLDER).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The current printer's id matches standin.printer.id, so the job goes to the configured
        // printer.
        new MyPrinter("Desk Printer", "127.0.0.1", "PRN0042", "X100", null, 1).setCurPrinter(app);
    }

    @After
    public void tearDown() {
        for (String setting : new String[] {"error", "offline", "output", "id", "pagetime"}) {
            System.clearProperty("standin.printer." + setting);
        }
        System.clearProperty("standin.wifi.inrange");
    }

    /** Starts the screen with one page on L paper (printable 1176 x 1716 dots with borders). */
    private CameraPrintProgress start(int copies) throws Exception {
        return controller(copies).setup().get();
    }

    private ActivityController<CameraPrintProgress> controller(int copies) throws Exception {
        // The settings are saved to storage rather than put into the intent; copies is the only
        // value the tests vary.
        CameraPrintSetting setting = new CameraPrintSetting(app, CameraPrintSetting.Kind.document);
        setting.loadSettings();
        setting.paperSizeValue = 15;
        setting.paperTypeValue = 3;
        setting.layoutValue = 2;
        setting.copiesValue = copies;
        setting.saveSettings();

        ImageAndLayout page = new ImageAndLayout();
        // nanoTime keeps picture files distinct when one test starts the screen twice.
        File picture = new File(tmp.getRoot(), "page" + System.nanoTime() + ".png");
        // Mat takes rows before columns, so this is a three-channel image 200 wide and 300 high,
        // matching the 200 x 300 layout area below.
        Imgcodecs.imwrite(picture.getPath(), new Mat(300, 200, CvType.CV_8UC3, new Scalar(40, 90, 200)));
        page.setOrgFileName(picture.getPath());
        page.setLayoutAreaSize(200, 300);
        page.setLayout(200, 300, 0, 0, 0);
        ArrayList<ImageAndLayout> pages = new ArrayList<ImageAndLayout>();
        pages.add(page);

        Intent intent = new Intent(app, CameraPrintProgress.class);
        intent.putParcelableArrayListExtra(CameraPrintProgress.KEY_IMAGE_AND_LAYOUT, pages);
        intent.putExtra("PRINT_DOCUMENT", true);
        return Robolectric.buildActivity(CameraPrintProgress.class, intent);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 seconds of wall-clock time. Each round advances the main looper by
        // 100 ms of virtual time and sleeps 10 ms, so the printing threads get real time to
        // progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        // The dialog must be created and also showing, so one that was already dismissed does not
        // count.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String[] printedPages() {
        return output.list();
    }

    private static int[] bmpSize(File bmp) throws Exception {
        RandomAccessFile f = new RandomAccessFile(bmp, "r");
        try {
            // The first 26 bytes of a BMP hold the file header and the start of the info header:
            // the "BM" signature, the width at offset 18 and the height at offset 22.
            byte[] h = new byte[26];
            f.readFully(h);
            assertEquals("BM", new String(h, 0, 2, "US-ASCII"));
            // A negative height marks a top-down bitmap, so the absolute value is taken.
            return new int[] {le(h, 18), Math.abs(le(h, 22))};
        } finally {
            f.close();
        }
    }

    private static int le(byte[] b, int o) {
        // Reads four bytes little-endian and leaves only the top byte unmasked, so its sign
        // carries into the int. For example, bytes 98 04 00 00 hex give 0x498 = 1176, and 4C F9 FF
        // FF give -1716.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | b[o + 3] << 24;
    }

    @Test
    public void printsEveryCopyOnThePrinterAndEndsWithEndPrint() throws Exception {
        CameraPrintProgress activity = start(2);
        runUntil(activity::isFinishing);
        // One more second of looper time lets progress updates posted just before finishing reach
        // the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(CameraPrintProgress.END_PRINT, shadowOf(activity).getResultCode());
        String[] pages = printedPages();
        // Two copies of one page give two page files in the output folder.
        assertEquals(2, pages.length);
        int[] size = bmpSize(new File(output, pages[0]));
        // The page bitmap has the size of the paper's printable area, not the 200 x 300 size of
        // the picture.
        assertEquals(1176, size[0]);
        assertEquals(1716, size[1]);
        assertEquals(activity.getString(R.string.copies) + ": 2/2",
                ((TextView) activity.findViewById(R.id.copies)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.percent)).getText().toString().endsWith("100%"));
    }

    /** The printer's saved access point in range: print joins it, prints, and the phone goes home. */
    @Test
    public void printJoinsTheSavedAccessPointAndThePhoneReturnsHome() throws Exception {
        String ap = "DIRECT-5A3C91";
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration stores SSIDs inside double quotes, so the saved network is registered
        // with the quoted name.
        config.SSID = "\"" + ap + "\"";
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
        WiFiDirectManager.setAutoConnectSSID(app, ap, "printer", "Desk Printer");
        // The in-range list names the home network and the printer's access point; the final check
        // expects the phone back on the home network.
        System.setProperty("standin.wifi.inrange", "HomeNetwork," + ap);

        CameraPrintProgress activity = start(1);
        // Before printing, the screen starts ActivityConnectSimpleAP for a result; the test runs
        // that screen itself and passes its result back.
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult connect = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(ActivityConnectSimpleAP.class, connect.intent).setup().get();
        runUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(ap, WiFiDirectManager.getCurSSID(app));

        shadowOf(activity).receiveResult(connect.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        runUntil(activity::isFinishing);
        assertEquals(CameraPrintProgress.END_PRINT, shadowOf(activity).getResultCode());
        assertEquals(1, printedPages().length);
        // Going back to HomeNetwork can happen after the print screen finishes, so this is polled
        // instead of checked once.
        runUntil(() -> "HomeNetwork".equals(WiFiDirectManager.getCurSSID(app)));
    }

    @Test
    public void printingGoesOnAfterTheScreenIsRotated() throws Exception {
        ActivityController<CameraPrintProgress> controller = controller(1).setup();
        // recreate destroys the activity in the middle of the job and builds a new one, which must
        // still reach END_PRINT.
        controller.recreate();
        CameraPrintProgress activity = controller.get();
        runUntil(activity::isFinishing);

        assertEquals(CameraPrintProgress.END_PRINT, shadowOf(activity).getResultCode());
        assertEquals(1, printedPages().length);
    }

    @Test
    public void cancelConfirmedWithYesStopsTheJob() throws Exception {
        // A page time of one minute keeps the page in the printer long enough for Cancel to reach
        // a running job.
        System.setProperty("standin.printer.pagetime", "60000");
        CameraPrintProgress activity = start(1);
        // _01.bmp in the print folder shows that the first page was rendered, so the cancel hits a
        // job that has started.
        runUntil(() -> new File(CommonDefine.PRINT_FOLDER, "_01.bmp").exists());

        activity.findViewById(R.id.cancel_button).performClick();
        AlertDialog confirm = waitForDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // After a cancel, no finished page reaches the output folder.
        assertEquals(0, printedPages().length);
    }

    @Test
    public void printerErrorContinuesOrEndsTheJob() throws Exception {
        // The error code comes from the property; the test checks only that its dialog carries the
        // paper-out title.
        System.setProperty("standin.printer.error", "7");
        CameraPrintProgress activity = start(1);
        AlertDialog error = waitForDialog();
        assertEquals(activity.getString(R.string.EPS_PRNERR_PAPEROUT_TITLE), shadowOf(error).getTitle().toString());
        System.clearProperty("standin.printer.error");  // paper loaded
        // The positive button continues the job, which now succeeds because the error property has
        // been cleared.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(activity::isFinishing);
        assertEquals(CameraPrintProgress.END_PRINT, shadowOf(activity).getResultCode());
        assertEquals(1, printedPages().length);

        // Resetting the dialog record stops waitForDialog from finding the first round's error
        // dialog.
        ShadowDialog.reset();
        System.setProperty("standin.printer.error", "7");
        activity = start(1);
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(activity::isFinishing);
        assertEquals(CameraPrintProgress.RESULT_ERROR, shadowOf(activity).getResultCode());
        // Both rounds share this test's output folder, so the single file is the first round's
        // page and the second round printed nothing.
        assertEquals(1, printedPages().length);
    }

    @Test
    public void printerThatDoesNotAnswerGivesTheCommunicationError() throws Exception {
        // With the offline setting the printer does not answer, which gives the communication
        // error message instead of a printer status.
        System.setProperty("standin.printer.offline", "true");
        CameraPrintProgress activity = start(1);
        AlertDialog error = waitForDialog();
        assertEquals(activity.getString(R.string.EPS_PRNERR_COMM3), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(activity::isFinishing);
        assertEquals(CameraPrintProgress.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(0, printedPages().length);
    }
}
