/*
 * Exercises the maintenance driver wrapper against the printer whose data StandInPrinter gives,
 * and the paper-source poll that reports trays of the current printer through a Handler. The first
 * test follows the call order the driver needs: init, probe a printer by ID, set it, query status,
 * ink, battery and firmware, run a maintenance command, then release. System properties switch the
 * printer to error or offline, and both are cleared after each test.
 */
package epson.maintain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import epson.print.MyPrinter;
import epson.print.screen.PaperSourceInfo;
import epson.print.screen.PaperSourceSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class MaintainPrinterTest {

    @After
    public void tearDown() {
        System.clearProperty(StandInPrinter.OFFLINE);
        System.clearProperty(StandInPrinter.ERROR);
    }

    /** Status, ink, battery, firmware and a maintenance command of the printer found by ID. */
    @Test
    public void maintenanceCallsAnswerForTheProbedPrinter() {
        MaintainPrinter printer = new MaintainPrinter();
        assertEquals(0, printer.doInitDriver(escprLib.EPS_PROTOCOL_NET));
        // A second init without a release returns -1050 instead of 0.
        assertEquals(-1050, printer.doInitDriver(escprLib.EPS_PROTOCOL_NET));
        // nothing answers before a printer is chosen
        assertEquals(-1351, printer.doGetStatus());
        // Probing an unknown ID fails with printer-not-found; the known ID succeeds, and
        // doSetPrinter then makes it the target whose IP doGetIp returns.
        assertEquals(escprLib.EPS_ERR_PRINTER_NOT_FOUND, printer.doProbePrinter(15, "NOSUCHID", null, 1));
        assertEquals(0, printer.doProbePrinter(15, StandInPrinter.id(), null, 1));
        assertEquals(0, printer.doSetPrinter());
        assertEquals(StandInPrinter.ip(), printer.doGetIp());

        assertEquals(0, printer.doGetStatus());
        assertEquals(MaintainPrinter.STATUS_IDEL, printer.getStatus()[0]);
        // With the error property set to 7, the status array holds STATUS_ERROR, the code 7, and
        // 1.
        System.setProperty(StandInPrinter.ERROR, "7");
        assertEquals(0, printer.doGetStatus());
        assertArrayEquals(new int[] {MaintainPrinter.STATUS_ERROR, 7, 1}, printer.getStatus());

        assertEquals(0, printer.doGetInkInfo());
        MaintainPrinterInfo info = printer.getMPrinterInfor();
        // Each ink row holds the color at index 0 and the remaining level at index 1; the second
        // ink is compared here.
        List<int[]> inks = StandInPrinter.inks();
        assertEquals(inks.size(), info.getMInkNum());
        assertEquals(inks.get(1)[0], info.getMColors()[1]);
        assertEquals(inks.get(1)[1], info.getMRemaining()[1]);

        BatteryInfo battery = new BatteryInfo();
        assertEquals(0, printer.getBatteryInfo(battery));
        // Index 2 of the battery row is the remaining charge the driver reports.
        assertEquals(StandInPrinter.battery()[2], battery.batteryRemain);

        EnumMap<escprLib.PrinterFirmInfo, String> firmware =
                new EnumMap<escprLib.PrinterFirmInfo, String>(escprLib.PrinterFirmInfo.class);
        assertEquals(0, printer.getFirmwareInfo(firmware));
        assertEquals(StandInPrinter.firmware(), firmware.get(escprLib.PrinterFirmInfo.MainVer));
        assertEquals("1", firmware.get(escprLib.PrinterFirmInfo.NicFlg));

        assertEquals(0, printer.doDoMainteCmd(1));
        System.setProperty(StandInPrinter.OFFLINE, "true");
        // Once the printer is offline, both the maintenance command and the battery query fail
        // with printer-not-found, while releasing the driver still returns 0.
        assertEquals(escprLib.EPS_ERR_PRINTER_NOT_FOUND, printer.doDoMainteCmd(1));
        assertEquals(escprLib.EPS_ERR_PRINTER_NOT_FOUND, printer.getBatteryInfo(battery));
        assertEquals(0, printer.doReleaseDriver());
    }

    /** The paper-source poll reports the trays of the current IP printer. */
    @Test
    public void paperSourcePollReportsTrays() {
        Context context = RuntimeEnvironment.getApplication();
        // The poll works on the current printer, so one is saved first with the given IP and ID
        // and location 3.
        new MyPrinter(StandInPrinter.name(), StandInPrinter.ip(), StandInPrinter.id(),
                StandInPrinter.serial(), null, 3).setCurPrinter(context);
        final List<ArrayList<PaperSourceSetting>> reports = new ArrayList<ArrayList<PaperSourceSetting>>();
        // Reports arrive as messages on the main looper, each carrying the tray list under
        // KEY_PAPERSOURCEINFO.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.getData().<PaperSourceSetting>getParcelableArrayList(PaperSourceInfo.KEY_PAPERSOURCEINFO));
            }
        };
        PaperSourceInfo poll = new PaperSourceInfo();
        poll.start(context, handler);
        // Advances the main looper 50 ms at a time for up to 200 rounds, with short real sleeps
        // for the poll's thread, and stops at the first report.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The poll is stopped right after the first report, and the test expects no second report
        // to have arrived.
        poll.stop();
        assertEquals(1, reports.size());
        List<int[]> trays = StandInPrinter.trays();
        assertEquals(trays.size(), reports.get(0).size());
        PaperSourceSetting tray = reports.get(0).get(0);
        // Each tray row holds paper source, size ID and type ID, in that order.
        assertArrayEquals(trays.get(0), new int[] {tray.paperSource, tray.paperSizeId, tray.paperTypeId});
    }
}
