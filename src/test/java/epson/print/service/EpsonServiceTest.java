/*
 * Binds the print service under Robolectric and registers a callback that turns each notice into a
 * text line in events. It then calls the binder methods in the order the screens do: search, pick
 * a printer, read its media, update settings. Before each test, bind drops callbacks kept from
 * earlier tests and sets the StandInPrinter name, id and serial through system properties; unbind
 * clears them afterwards. Searches run on the service's own thread, so the search helper polls
 * until the search ends. Two tests build an unbound service instance instead, and one reaches
 * image-rotation code through reflection to check which paper sizes are turned.
 */
package epson.print.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;

import epson.print.EPImage;
import epson.print.EPImageList;
import epson.print.screen.PrintSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The print service's binder calls as the screens use them, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class EpsonServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because notices are added from the service's threads while the test thread
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private IEpsonService service;

    /**
     * service is set only when the main looper runs this connection, which bind forces with
     * idle().
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IEpsonService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final IEpsonServiceCallback callback = new IEpsonServiceCallback.Stub() {
        // Page, status and ink notices are not recorded, so the tests see only end, continue,
        // error and found lines.
        public void onNotifyPage(int percent) {
        }

        public void onNotifyEndJob(int status) {
            events.add("end " + status);
        }

        public void onNotifyContinueable(int code) {
            events.add("continue " + code);
        }

        public void onNotifyError(int printerStatus, int errorCode, boolean isContinueable) {
            events.add("error " + errorCode + " " + isContinueable);
        }

        public void onFindPrinterResult(String name, String ip, String id, String serialNo) {
            events.add("found " + name + "|" + ip + "|" + id + "|" + serialNo);
        }

        public void onGetStatusState() {
        }

        public void onGetInkState() {
        }
    };

    @Before
    public void bind() throws Exception {
        // mCallbacks is static, so callbacks registered by screens in earlier tests would still be
        // called on every notice unless they are dropped first.
        dropOldCallbacks();
        // An offline setting left by another test would make every search fail.
        System.clearProperty("standin.printer.offline");
        System.setProperty("standin.printer.name", "Desk Printer");
        System.setProperty("standin.printer.id", "PRN0042");
        System.setProperty("standin.printer.serial", "X100");
        app.bindService(new Intent(app, EpsonService.class), connection, Context.BIND_AUTO_CREATE);
        // Delivers onServiceConnected; without it, service is still null when registerCallback is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        service.registerCallback(callback);
    }

    @After
    public void unbind() throws Exception {
        service.unregisterCallback(callback);
        app.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
        // capability is set only by language4TurnsB4AndLegalLikeA3, but it is cleared here so a
        // failed assertion there cannot leave it set.
        for (String setting : new String[] {"name", "id", "serial", "capability"}) {
            System.clearProperty("standin.printer." + setting);
        }
    }

    /** Waits until the search thread has ended (the event list holds its notices by then). */
    private void search(String id, String ip, int probeMethod) throws Exception {
        service.searchPrinters(id, ip, probeMethod);
        long end = System.currentTimeMillis() + 10000;
        // Waits for at least one notice as well as for the flag to turn off, so a search not yet
        // marked as running does not end the wait at once. The wait lasts 10 s at most.
        while ((events.isEmpty() || service.isSearchingPrinter()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Cancelled even after a normal end, so a search still running after the timeout cannot
        // report into the next test.
        service.cancelSearchPrinter();
    }

    @Test
    public void openSearchReportsThePrinterAndItsMediaAfterSetCurPrinter() throws Exception {
        search(null, null, 1);
        // An open search, with no id and no address, reports the printer as name|ip|id|serial.
        assertEquals("found Desk Printer|127.0.0.1|PRN0042|X100", events.get(0));
        // Index 0 selects the printer found first, and the media calls below follow it.
        assertEquals(0, service.setCurPrinter(0));
        assertEquals(0, service.getSupportedMedia(false, 0, null, null));
        assertArrayEquals(new int[] {0, 1, 15}, service.getPaperSize());
        assertArrayEquals(new int[] {3, 6}, service.getPaperType(2));
        assertArrayEquals(new int[] {2, 128}, service.getPaperSource(0, 0, 0));
        assertEquals(1, service.getDuplex(0, 0));
        assertFalse(service.isPrinting());
    }

    @Test
    public void probeEndsWithContinueOrWithTheCommunicationError() throws Exception {
        search("PRN0042", "127.0.0.1", 1);
        // Probing the right id at its address ends with continue 0. events is passed as the
        // message so that a failure shows every notice.
        assertTrue(events.toString(), events.contains("continue 0"));

        events.clear();
        search("OTHER", null, 1);
        // An unknown id gives a single error line with isContinueable false, and no found line.
        assertEquals("[error -1300 false]", events.toString());
    }

    @Test
    public void updatePrinterSettingsKeepsOnlyWhatThePrinterOffers() throws Exception {
        search("PRN0042", "127.0.0.1", 1);
        // Loads the media that the adjustment below checks the saved settings against.
        service.getSupportedMedia(false, 0, null, null);
        PrintSetting saved = new PrintSetting(app, PrintSetting.Kind.document);
        saved.loadSettings();
        saved.paperSizeValue = 15;  // L: photo types 3 and 6 only, quality 2/4, no duplex
        saved.paperTypeValue = 0;
        saved.layoutValue = 1;
        saved.qualityValue = 1;
        saved.duplexValue = 1;
        saved.saveSettings();

        // Against size 15's media, type 0 becomes 3, quality 1 becomes 2 and duplex 1 becomes 0,
        // while size 15 and layout 1 are kept.
        assertEquals(0, service.updatePrinterSettings("document"));

        PrintSetting now = new PrintSetting(app, PrintSetting.Kind.document);
        now.loadSettings();
        assertEquals(15, now.paperSizeValue);
        assertEquals(3, now.paperTypeValue);
        assertEquals(1, now.layoutValue);
        assertEquals(2, now.qualityValue);
        assertEquals(0, now.duplexValue);
    }

    @Test
    public void remotePrinterMediaNeedTheRegisteredMailAndAccessKey() throws Exception {
        // Remote media go through the remote login. An unknown mail gives -1201 before the key is
        // looked at, and the right mail with a wrong key gives -1203.
        assertEquals(-1201, service.getSupportedMedia(true, 1, "someone@example.com", "1234"));
        assertEquals(-1203, service.getSupportedMedia(true, 1, "printer@example.com", "9999"));
        assertEquals(0, service.getSupportedMedia(true, 1, "printer@example.com", "1234"));
        // After the remote read, the same paper sizes come back as for the local printer.
        assertArrayEquals(new int[] {0, 1, 15}, service.getPaperSize());
        assertArrayEquals(new int[] {0, 1}, service.getColor(true, 1, 0, 0));
    }

    @Test
    public void printerFoundAsCharArraysReachesListenersAsText() {
        // Built, not bound, yet the notice still reaches callback, because the callback list is
        // static and shared with the bound instance.
        EpsonService driver = Robolectric.buildService(EpsonService.class).create().get();
        driver.epsNotifyDataChange("Desk Printer".toCharArray(), "127.0.0.1".toCharArray(),
                "PRN0042".toCharArray(), "X100".toCharArray());
        assertEquals("[found Desk Printer|127.0.0.1|PRN0042|X100]", events.toString());
    }

    /** Language 4: portrait sheets turn, except on A3, B4 and Legal (their duplex back side too). */
    @Test
    public void language4TurnsB4AndLegalLikeA3() throws Exception {
        File capability = File.createTempFile("capability", ".txt");
        capability.deleteOnExit();
        // A capability holding only the lang 4 line; the property below points the printer at this
        // file.
        Files.write(capability.toPath(), "lang 4\n".getBytes());
        System.setProperty("standin.printer.capability", capability.getPath());
        EpsonService driver = Robolectric.buildService(EpsonService.class).create().get();
        EPImageList images = new EPImageList();
        EPImage back = new EPImage();
        // Two images, the second being back, the sheet's back side. They are put into mList and
        // gImageList through reflection.
        ReflectionHelpers.<List<EPImage>>getField(images, "mList").addAll(Arrays.asList(new EPImage(), back));
        ReflectionHelpers.setField(driver, "gImageList", images);
        Method render = EpsonService.class.getDeclaredMethod("createPrintImage",
                int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        render.setAccessible(true);
        // getPrintRotation is checked on a layout thread of the same service, with only its paper
        // size changed each round.
        EpsonService.PrintAndLayoutThread copy = new EpsonService.PrintAndLayoutThread(driver, null);

        int[] sizes = {0, 62, 63, 2};  // A4, A3, B4, Legal
        int[] turns = {270, 0, 0, 0};
        for (int i = 0; i < sizes.length; i++) {
            // Reset each round, so a rotation left by the previous size cannot pass the check.
            back.rotate = 0;
            render.invoke(driver, 1, sizes[i], 0, 2, 2, 2, 0);  // second side, duplex 2
            assertEquals("size " + sizes[i], turns[i], back.rotate);
            ReflectionHelpers.setField(copy, "mPaperSizeId", sizes[i]);
            // Only A4 (size 0) gives 1 here, while A3, B4 and Legal give 0, matching the 270 and 0
            // turns above.
            assertEquals("size " + sizes[i], sizes[i] == 0 ? 1 : 0,
                    (int) ReflectionHelpers.callInstanceMethod(copy, "getPrintRotation"));
        }
    }

    /** Callbacks of screens left from earlier tests stay in the service's static list: drop them. */
    public static void dropOldCallbacks() {
        RemoteCallbackList<IEpsonServiceCallback> callbacks =
                ReflectionHelpers.getStaticField(EpsonService.class, "mCallbacks");
        List<IEpsonServiceCallback> old = new ArrayList<IEpsonServiceCallback>();
        // beginBroadcast returns the number of callbacks, and each one is copied out by index.
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            old.add(callbacks.getBroadcastItem(i));
        }
        // The broadcast is closed before unregistering. A second beginBroadcast while one is open
        // throws, so leaving it open would break the service's next notice.
        callbacks.finishBroadcast();
        for (IEpsonServiceCallback cb : old) {
            callbacks.unregister(cb);
        }
    }
}
