/*
 * Wraps one escprLib instance and one MaintainPrinterInfo created together in the constructor, and
 * forwards each do* call to a native wrapper, returning its int code unchanged. doFindPrinter and
 * doProbePrinter take a static lock, so across all instances only one search or probe runs at a
 * time. doCancelFindPrinter takes no lock, so another thread can stop a running search.
 * doSetPrinter selects by the position stored with setMSearchPos, and doGetStatus and getStatus
 * both go through mPrinterInfor.getMStatus().
 */
package epson.maintain;

import epson.print.Util.EPLog;

import java.util.EnumMap;

public class MaintainPrinter {

    public static final int STATUS_IDEL = 0; //no any task
    public static final int STATUS_PRINTING = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_CANCELLING = 3;
    public static final int STATUS_ERROR = 4;

    protected escprLib mEscpLib;
    protected MaintainPrinterInfo mPrinterInfor;
    protected int mSearchPos;
    /**
     * Static, so instances that each hold their own escprLib still share one lock for search and
     * probe.
     */
    private static Object lockObj = new Object();

    public void setMSearchPos(int mSearchPos) {
        this.mSearchPos = mSearchPos;
    }

    public escprLib getMEscpLib() {
        return mEscpLib;
    }

    public MaintainPrinterInfo getMPrinterInfor() {
        return mPrinterInfor;
    }

    public MaintainPrinter() {
        mEscpLib = new escprLib();
        mPrinterInfor = new MaintainPrinterInfo();
        mSearchPos = 0;
    }

    public int getMSearchPos() {
        return this.mSearchPos;
    }

    public int doInitDriver(int protocol) {
        EPLog.i("MaintainPrinter", "**********doInitDriver************");
        return mEscpLib.epsWrapperInitDriver(protocol);
    }

    public int doReleaseDriver() {
        return mEscpLib.epsWrapperReleaseDriver();
    }

    public int doFindPrinter(int findType, int nTimeout) {
        // The cancel path stays outside this lock; if it were inside, a cancel could not run until
        // the search it should stop had finished.
        synchronized(lockObj){
            EPLog.i("MaintainPrinter", "**********Call do find printer************");
            // The search flag must be on before the native call, because findPrinterCB only
            // forwards results to the handler while it is set; resetting the IP check stops state
            // from an earlier probe marking results invalid.
            mEscpLib.setSearchStt(true);
            mEscpLib.resetIPAdressCheck();
            int ret = mEscpLib.epsWrapperFindPrinter(findType, nTimeout);
            EPLog.i("MaintainPrinter", "**********Finish do find printer************");
            return ret;
        }
    }

    public int doGetLang() {
        return mEscpLib.epsWrapperGetLang();
    }

    public String doGetIp() {
        return mEscpLib.epsWrapperGetIp();
    }

    public String doGetId() {
        return mEscpLib.epsWrapperGetId();
    }

    public int doCancelFindPrinter() {
        // Clearing the flag before the native cancel keeps results that arrive during shutdown
        // from being posted to the handler.
        mEscpLib.setSearchStt(false);
        return mEscpLib.epsWrapperCancelFindPrinter();
    }

    public int doSetPrinter() {
        // Uses whatever mSearchPos holds, 0 after construction, so setMSearchPos must run first to
        // pick another entry.
        return mEscpLib.epsWrapperSetPrinter(mSearchPos);
    }

    public int doGetStatus() {
        return mEscpLib.epsWrapperGetStatus(mPrinterInfor.getMStatus());
    }

    public int doDoMainteCmd(final int command) {
        EPLog.i("MaintainPrinter", "**********doDoMainteCmd************");

        return mEscpLib.epsWrapperDoMainteCmd(command);
    }

    public int doGetInkInfo() {
        return mEscpLib.epsWrapperGetInkInfo(mPrinterInfor);
    }

    public int doProbePrinter(int nTimeout, String printerId, String printerIp, int location) {
        synchronized (lockObj) {
            EPLog.i("MaintainPrinter", "**********Call doProbePrinter************");
            // Clears the expected ID, IP and mismatch flag from any earlier probe; escprLib sets
            // its own values again for an IP probe.
            mEscpLib.resetIPAdressCheck();
            int ret = mEscpLib.epsWrapperProbePrinter(nTimeout, printerId, printerIp, location);
            EPLog.i("MaintainPrinter", "**********Finish doProbePrinter************");
            return ret;
        }
    }

    int[] getStatus() {
        return getMPrinterInfor().getMStatus();
    }

    public int[] getPaperInfo() {
        return getMEscpLib().epsWrapperGetPaperInfo();
    }

    /**
     * escprLib clears fwInfo first, so on an error code the map comes back empty.
     */
    public int getFirmwareInfo(EnumMap<escprLib.PrinterFirmInfo, String> fwInfo) {
        return mEscpLib.getFirmwareInfo(fwInfo);
    }

    public int getBatteryInfo(BatteryInfo info) {
        return mEscpLib.getBatteryInfo(info);
    }
}
