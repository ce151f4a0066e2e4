package standin;

import epson.maintain.MaintainPrinterInfo;
import epson.maintain.escprLib;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the native printer maintenance library "escpr-maintenance" (not part of the app):
 * escprLib's native methods, answered by the one stand-in printer of StandInPrinter (the same
 * printer the print driver shadow drives). Like the library it keeps one state for the process:
 * initialised or not, the printers the last search or probe found, and the printer selected.
 * A found printer goes back through escprLib's printerList field and findPrinterCB, on the
 * calling thread, before the call returns. The state starts afresh with each new Application
 * (each test), as the library's would with a new process.
 */
@Implements(escprLib.class)
public class ShadowEscprLib {
    private static final int EPS_ERR_NONE = 0;
    private static final int EPS_ERR_LIB_INTIALIZED = -1050;
    private static final int EPS_ERR_LIB_NOT_INITIALIZED = -1051;
    private static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
    private static final int EPS_ERR_PRINTER_NOT_SET = -1351;
    private static final int EPS_FIND_CANCELED = 42;
    private static final int EPS_PRNST_IDLE = 0;
    private static final int EPS_PRNST_ERROR = 4;

    private static boolean sInitialized = false;
    private static boolean sFound = false;
    private static boolean sPrinterSet = false;
    private static volatile boolean sCancel = false;
    private static Object sProcess = null;

    @RealObject
    private escprLib mLib;

    private static synchronized void process() {
        Object app = RuntimeEnvironment.getApplication();
        if (app != sProcess) {
            sProcess = app;
            sInitialized = false;
            sFound = false;
            sPrinterSet = false;
            sCancel = false;
        }
    }

    @Implementation
    protected int epsWrapperInitDriver(int protocol) {
        process();
        if (sInitialized) {
            return EPS_ERR_LIB_INTIALIZED;
        }
        sInitialized = true;
        return EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperReleaseDriver() {
        process();
        sInitialized = false;
        sFound = false;
        sPrinterSet = false;
        return EPS_ERR_NONE;
    }

    /** how: 1 = key is a printer ID, 2 = key is an IP address. */
    @Implementation
    protected int epsWrapperProbePrinter(int timeout, int how, char[] key) {
        process();
        if (!sInitialized) {
            return EPS_ERR_LIB_NOT_INITIALIZED;
        }
        sFound = false;
        sPrinterSet = false;
        String k = new String(key);
        boolean answers = (how == 2) ? StandInPrinter.answers(null, k) : StandInPrinter.answers(k, null);
        if (!answers) {
            return EPS_ERR_PRINTER_NOT_FOUND;
        }
        report();
        return EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperFindPrinter(int findType, int timeout) {
        process();
        if (!sInitialized) {
            return EPS_ERR_LIB_NOT_INITIALIZED;
        }
        sCancel = false;
        sFound = false;
        sPrinterSet = false;
        if (StandInPrinter.answers(null, null)) {
            report();
        }
        return sCancel ? EPS_FIND_CANCELED : EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperCancelFindPrinter() {
        process();
        sCancel = true;
        return EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperSetPrinter(int index) {
        process();
        if (!sFound || index != 0) {
            return EPS_ERR_PRINTER_NOT_FOUND;
        }
        sPrinterSet = true;
        return EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperGetLang() {
        return StandInPrinter.lang();
    }

    @Implementation
    protected String epsWrapperGetIp() {
        process();
        return sFound ? StandInPrinter.ip() : null;
    }

    @Implementation
    protected String epsWrapperGetId() {
        process();
        return sFound ? StandInPrinter.id() : null;
    }

    /** Head cleaning, nozzle check, ...: the printer takes any command while it answers. */
    @Implementation
    protected int epsWrapperDoMainteCmd(int type) {
        return check();
    }

    /** status: [0] printer status, [1] error code, [2] job can continue (1). */
    @Implementation
    protected int epsWrapperGetStatus(int[] status) {
        int ret = check();
        if (ret != EPS_ERR_NONE) {
            return ret;
        }
        int error = StandInPrinter.errorCode();
        status[0] = (error == 0) ? EPS_PRNST_IDLE : EPS_PRNST_ERROR;
        status[1] = error;
        status[2] = (error == 0) ? 0 : 1;
        mLib.updateStatusCB(status);
        return EPS_ERR_NONE;
    }

    @Implementation
    protected int epsWrapperGetSupportedMedia() {
        return check();
    }

    @Implementation
    protected int epsWrapperGetInkInfo(MaintainPrinterInfo info) {
        int ret = check();
        if (ret != EPS_ERR_NONE) {
            return ret;
        }
        List<int[]> inks = StandInPrinter.inks();
        int[] colors = info.getMColors();
        int[] remaining = info.getMRemaining();
        int n = Math.min(inks.size(), colors.length);
        for (int i = 0; i < n; i++) {
            colors[i] = inks.get(i)[0];
            remaining[i] = inks.get(i)[1];
        }
        ReflectionHelpers.setField(info, "mInkNum", n);
        return EPS_ERR_NONE;
    }

    /** {result, n, n x {source, sizeId, typeId}}. */
    @Implementation
    protected int[] epsWrapperGetPaperInfo() {
        int ret = check();
        if (ret != EPS_ERR_NONE) {
            return new int[] {ret, 0};
        }
        List<int[]> trays = StandInPrinter.trays();
        int[] info = new int[2 + 3 * trays.size()];
        info[1] = trays.size();
        for (int i = 0; i < trays.size(); i++) {
            System.arraycopy(trays.get(i), 0, info, 2 + 3 * i, 3);
        }
        return info;
    }

    /** {result, powerSource, chargeState, remain}. */
    @Implementation
    protected int[] epsWrapperGetBatteryInfo() {
        int ret = check();
        int[] battery = StandInPrinter.battery();
        if (ret == EPS_ERR_NONE && battery.length < 3) {
            ret = EPS_ERR_PRINTER_NOT_FOUND;
        }
        if (ret != EPS_ERR_NONE) {
            return new int[] {ret, 0, 0, 0};
        }
        return new int[] {EPS_ERR_NONE, battery[0], battery[1], battery[2]};
    }

    /** NUL-terminated texts; the printer's firmware version goes in mainVer. */
    @Implementation
    protected int epsWrapperGetFirmwareInfo(byte[] nicFlg, byte[] netVer, byte[] mainVer, byte[] fy, byte[] marketID) {
        int ret = check();
        if (ret != EPS_ERR_NONE) {
            return ret;
        }
        nicFlg[0] = 1;
        netVer[0] = 0;
        byte[] version = StandInPrinter.firmware().getBytes();
        int n = Math.min(version.length, mainVer.length - 1);
        System.arraycopy(version, 0, mainVer, 0, n);
        mainVer[n] = 0;
        fy[0] = 0;
        marketID[0] = 0;
        return EPS_ERR_NONE;
    }

    /** A call to the selected printer: it must be set and still answer. */
    private int check() {
        process();
        if (!sInitialized) {
            return EPS_ERR_LIB_NOT_INITIALIZED;
        }
        if (!sPrinterSet) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        if (!StandInPrinter.answers(StandInPrinter.id(), null)) {
            return EPS_ERR_PRINTER_NOT_FOUND;
        }
        return EPS_ERR_NONE;
    }

    /** Hands the printer to escprLib as the library does: "x||name||ip||x||id||serial". */
    private void report() {
        sFound = true;
        ReflectionHelpers.setField(mLib, "printerList", "0||" + StandInPrinter.name() + "||"
                + StandInPrinter.ip() + "||0||" + StandInPrinter.id() + "||" + StandInPrinter.serial());
        ReflectionHelpers.callInstanceMethod(mLib, "findPrinterCB");
    }
}
