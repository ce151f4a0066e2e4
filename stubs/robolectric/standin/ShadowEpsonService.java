package standin;

import epson.print.CommonDefine;
import epson.print.service.EpsonService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the native print driver library "epson" (not part of the app): EpsonService's
 * native methods, driving the one stand-in printer of StandInPrinter.
 * It keeps the driver's protocol: every notice goes back on the calling thread; a probe ends with
 * exactly one epsNotifyContinueable(0) or epsNotifyError; start_page reports 0 and print_page the
 * rising percent of the page; no end-of-job notice of its own (the service sends it); every
 * non-zero return of a job call comes after an epsNotifyError, except EPS_JOB_CANCELED (40),
 * which the service takes as a clean end. A printer error (setting
 * standin.printer.error) stops the page until confirm_continue: true looks again, false ends the
 * job. confirm_cancel ends the job (EPS_JOB_CANCELED). Each page printed is written to the
 * printer's output folder. The driver answers media queries from the supported-media file it
 * writes in get_supported_media, as the app reads the same file.
 */
@Implements(EpsonService.class)
public class ShadowEpsonService extends ShadowService {
    private static final int EPS_PRNST_ERROR = 4;
    private static final int EPS_PRNERR_GENERAL = 1;
    private static final int EPS_ERR_COMM_ERROR = -1300;
    private static final int EPS_ERR_NOT_ANSWERING = -1100;
    private static final int EPS_ERR_PRINTER_NOT_SET = -1351;
    private static final int EPS_JOB_CANCELED = 40;

    /** The driver's state is the process's, like a native library's. */
    private static final Object sLock = new Object();
    private static boolean sPrinterSet = false;
    private static final List<String> sFound = new ArrayList<String>();
    private static int[] sJob = null; // start_job arguments
    private static String sImage = null;
    private static int sJobNumber = 0;
    private static int sPageNumber = 0;
    private static boolean sCancel = false;
    private static Boolean sContinue = null;

    @RealObject
    private EpsonService mService;

    @Implementation
    protected int init_driver() {
        return 0;
    }

    @Implementation
    protected void release_driver() {
        synchronized (sLock) {
            sPrinterSet = false;
            sFound.clear();
        }
    }

    @Implementation
    protected int search_printer(String printerID, String printerIP, int probeMethod, int timeout) {
        boolean probe = (probeMethod == 2) ? printerIP != null : printerID != null;
        if (!probe) {
            synchronized (sLock) {
                sFound.clear();
            }
            if (StandInPrinter.answers(null, null)) {
                synchronized (sLock) {
                    sFound.add(StandInPrinter.id());
                }
                mService.epsNotifyDataChange(StandInPrinter.record());
            }
            return 0;
        }
        boolean found = probeMethod == 2 ? StandInPrinter.answers(null, printerIP)
                : StandInPrinter.answers(printerID, null);
        synchronized (sLock) {
            sPrinterSet = found;
        }
        if (!found) {
            mService.epsNotifyError(EPS_PRNST_ERROR, EPS_ERR_COMM_ERROR, false);
            return EPS_ERR_COMM_ERROR;
        }
        mService.epsNotifyDataChange(StandInPrinter.record());
        mService.epsNotifyContinueable(0);
        return 0;
    }

    @Implementation
    protected int cancel_search_printer() {
        return 0;
    }

    @Implementation
    protected int set_printer(int index) {
        synchronized (sLock) {
            if (index < 0 || index >= sFound.size()) {
                return EPS_ERR_PRINTER_NOT_SET;
            }
            sPrinterSet = true;
            return 0;
        }
    }

    @Implementation
    protected boolean is_printer_set() {
        return sPrinterSet;
    }

    @Implementation
    protected int get_lang() {
        return StandInPrinter.lang();
    }

    /** Writes the media and printable-area files of the current printer. */
    @Implementation
    protected int get_supported_media() {
        if (!sPrinterSet) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        if (StandInPrinter.isOffline()) {
            return EPS_ERR_NOT_ANSWERING;
        }
        try {
            StandInPrinter.writeSupportedMedia(new File(CommonDefine.SUPPORTED_MEDIA));
            StandInPrinter.writeAreaInfo(new File(CommonDefine.AREA_INFO));
        } catch (IOException e) {
            return EPS_PRNERR_GENERAL;
        }
        return 0;
    }

    @Implementation
    protected int[] get_paper_size() {
        List<int[]> sizes = readMedia();
        if (sizes == null) {
            return null;
        }
        int[] ids = new int[sizes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sizes.get(i)[0];
        }
        return ids;
    }

    @Implementation
    protected int[] get_paper_type(int sizeIndex) {
        int[] size = size(sizeIndex);
        if (size == null) {
            return null;
        }
        int[] types = new int[(size.length - 1) / 5];
        for (int i = 0; i < types.length; i++) {
            types[i] = size[1 + i * 5];
        }
        return types;
    }

    @Implementation
    protected int[] get_layout(int sizeIndex, int typeIndex) {
        return bits(type(sizeIndex, typeIndex, 1));
    }

    @Implementation
    protected int[] get_quality(int sizeIndex, int typeIndex) {
        return bits(type(sizeIndex, typeIndex, 2));
    }

    @Implementation
    protected int[] get_paper_source(int sizeIndex, int typeIndex, int layout) {
        return bits(type(sizeIndex, typeIndex, 3));
    }

    @Implementation
    protected int get_duplex(int sizeIndex, int typeIndex) {
        Integer duplex = type(sizeIndex, typeIndex, 4);
        return duplex == null ? 0 : duplex;
    }

    @Implementation
    protected int[] get_color(int sizeIndex, int typeIndex) {
        return size(sizeIndex) == null ? null : StandInPrinter.colors();
    }

    @Implementation
    protected int[] get_printable_area() {
        int[] job = sJob;
        return job == null ? new int[] {0, 0} : StandInPrinter.printableArea(job[0], job[2]);
    }

    @Implementation
    protected int[] get_printer_status() {
        return new int[] {sJob != null ? 2 : 0, 0, 0};
    }

    @Implementation
    protected int start_job(int paperSize, int paperType, int layout, int quality, int paperSource,
            int color, int brightness, int contrast, int saturation, int direction, int duplex) {
        synchronized (sLock) {
            sCancel = false;
            sContinue = null;
        }
        if (!sPrinterSet) {
            mService.epsNotifyError(EPS_PRNST_ERROR, EPS_ERR_PRINTER_NOT_SET, false);
            return EPS_ERR_PRINTER_NOT_SET;
        }
        if (StandInPrinter.isOffline()) {
            mService.epsNotifyError(EPS_PRNST_ERROR, EPS_ERR_COMM_ERROR, false);
            return EPS_ERR_COMM_ERROR;
        }
        sJob = new int[] {paperSize, paperType, layout, quality, paperSource, color};
        sJobNumber++;
        sPageNumber = 0;
        return 0;
    }

    @Implementation
    protected int init_image(String filename) {
        if (!isBmp(filename)) {
            mService.epsNotifyError(EPS_PRNST_ERROR, EPS_PRNERR_GENERAL, false);
            return EPS_PRNERR_GENERAL;
        }
        sImage = filename;
        return 0;
    }

    @Implementation
    protected int release_image() {
        sImage = null;
        return 0;
    }

    @Implementation
    protected int start_page() {
        mService.epsNotifyPage(0);
        return 0;
    }

    /**
     * Prints the page in four parts (percent 25..100), stopping for a printer error until the
     * user answers, and writes it to the output folder when done.
     */
    @Implementation
    protected int print_page() {
        long partTime = StandInPrinter.pageTime() / 4;
        for (int part = 1; part <= 4; part++) {
            int error;
            while ((error = StandInPrinter.errorCode()) != 0) {
                synchronized (sLock) {
                    sContinue = null;
                }
                mService.epsNotifyError(EPS_PRNST_ERROR, error, true);
                synchronized (sLock) {
                    while (sContinue == null && !sCancel) {
                        waitLock(0);
                    }
                    if (sCancel || !sContinue) {
                        return EPS_JOB_CANCELED;
                    }
                }
            }
            synchronized (sLock) {
                if (!sCancel) {
                    waitLock(partTime);
                }
                if (sCancel) {
                    return EPS_JOB_CANCELED;
                }
            }
            mService.epsNotifyPage(part * 25);
        }
        sPageNumber++;
        File page = new File(StandInPrinter.outputDir(),
                String.format(Locale.US, "job%03d_page%03d.bmp", sJobNumber, sPageNumber));
        try {
            Files.copy(new File(sImage).toPath(), page.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            mService.epsNotifyError(EPS_PRNST_ERROR, EPS_PRNERR_GENERAL, false);
            return EPS_PRNERR_GENERAL;
        }
        return 0;
    }

    @Implementation
    protected int end_page(boolean hasNextPage) {
        return sCancel ? EPS_JOB_CANCELED : 0;
    }

    @Implementation
    protected int end_job() {
        sJob = null;
        return 0;
    }

    @Implementation
    protected int end_job(int option) {
        return end_job();
    }

    /** The request before the user confirms: the job goes on until confirm_cancel. */
    @Implementation
    protected int cancel_print() {
        return 0;
    }

    @Implementation
    protected int confirm_cancel(boolean cancel) {
        synchronized (sLock) {
            if (cancel && sJob != null) {
                sCancel = true;
                sLock.notifyAll();
            }
        }
        return 0;
    }

    @Implementation
    protected int confirm_continue(boolean value) {
        synchronized (sLock) {
            sContinue = value;
            sLock.notifyAll();
        }
        return 0;
    }

    private static void waitLock(long ms) {
        try {
            sLock.wait(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The supported-media file as {sizeId, typeId, layout, quality, source, duplex, ...} per size. */
    private static List<int[]> readMedia() {
        File file = new File(CommonDefine.SUPPORTED_MEDIA);
        if (!file.exists()) {
            return null;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            bb.getInt();
            int n = bb.getInt();
            List<int[]> sizes = new ArrayList<int[]>();
            for (int i = 0; i < n; i++) {
                int sizeId = bb.getInt();
                int types = bb.getInt();
                int[] size = new int[1 + types * 5];
                size[0] = sizeId;
                for (int j = 1; j < size.length; j++) {
                    size[j] = bb.getInt();
                }
                sizes.add(size);
            }
            return sizes;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] size(int sizeIndex) {
        List<int[]> sizes = readMedia();
        return sizes == null || sizeIndex < 0 || sizeIndex >= sizes.size() ? null : sizes.get(sizeIndex);
    }

    /** Field (1 layout, 2 quality, 3 source, 4 duplex) of a media type, null if there is none. */
    private static Integer type(int sizeIndex, int typeIndex, int field) {
        int[] size = size(sizeIndex);
        if (size == null || typeIndex < 0 || 1 + typeIndex * 5 >= size.length) {
            return null;
        }
        return size[1 + typeIndex * 5 + field];
    }

    private static int[] bits(Integer mask) {
        if (mask == null) {
            return null;
        }
        List<Integer> values = new ArrayList<Integer>();
        for (int bit = 1; bit != 0 && bit <= mask; bit <<= 1) {
            if ((mask & bit) != 0) {
                values.add(bit);
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private static boolean isBmp(String filename) {
        byte[] magic = new byte[2];
        try {
            FileInputStream in = new FileInputStream(filename);
            try {
                return in.read(magic) == 2 && magic[0] == 'B' && magic[1] == 'M';
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
