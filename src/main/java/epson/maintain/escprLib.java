/*
 * Java side of the native maintenance library: the static block loads it once when the class is
 * first used, and a load failure surfaces as an UnsatisfiedLinkError. Most public methods are
 * native; the Java wrappers validate or convert arguments and results. findPrinterCB, javaDebugCB
 * and updateStatusCB have no Java callers here; they read printerList and debugString, which no
 * Java code here sets. For an IP probe, epsWrapperProbePrinter stores the expected ID and IP,
 * findPrinterCB sets bInvalidId when a printer at that IP reports a different ID, and the probe
 * then turns success into -500001.
 */
package epson.maintain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import epson.print.Util.EPLog;

import java.util.EnumMap;

public class  escprLib {

    static
    {
        System.out.println("begin load escpr-maintenance lib");

        System.loadLibrary("escpr-maintenance");

        System.out.println("load escpr-maintenance lib finish");
    }

    /**
     * location 1 probes by ID (native code 1) and location 3 by IP (native code 2); any other
     * location, or a null or empty key, returns EPS_ERR_PRINTER_NOT_FOUND without a native call.
     */
    public int epsWrapperProbePrinter(int nTimeout, String printerId, String printerIp, int location) {
        int ret = EPS_ERR_PRINTER_NOT_FOUND;
        switch(location) {
            case 1:
                if(printerId != null && printerId.length() > 0) {
                    ret = epsWrapperProbePrinter(nTimeout, 1, printerId.toCharArray());
                }
                break;
            case 3:
                if(printerIp != null && printerIp.length() > 0) {
                    // Stored before the native call because findPrinterCB compares each reported
                    // printer against these two values while the probe runs.
                    this.printerIp = printerIp;
                    this.printerId = printerId;
                    ret = epsWrapperProbePrinter(nTimeout, 2, printerIp.toCharArray());
                    // Example: expected ID "A", the printer at that IP reports "B"; bInvalidId
                    // becomes true, so a native result of 0 is returned as -500001.
                    if(ret == 0 && bInvalidId) {
                        // the printer at this address reported a different ID
                        ret = -500001;
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    public void resetIPAdressCheck() {
        printerId = null;
        printerIp = null;
        bInvalidId = false;
    }

    private native int epsWrapperProbePrinter(int nTimeout, int location, char[] printerId);

	public native int epsWrapperFindPrinter(int findType, int nTimeout);
	
	public native int epsWrapperCancelFindPrinter();
	
	public native int epsWrapperGetLang();
	
	public native String epsWrapperGetIp();
	
	public native String epsWrapperGetId();
	
	public native int epsWrapperSetPrinter(int searchPos);
	
	public native int epsWrapperInitDriver(int protocol);
	
	public native int epsWrapperReleaseDriver();
	
	/**
	 * Reads indices 0 to 2, so the array needs at least three elements or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void updateStatusCB(int[] status) {
		EPLog.i(getClass().getName(), "updateStatusCB() call\n");
        EPLog.i(getClass().getName(), "printer status: " + status[0]);
        EPLog.i(getClass().getName(), "error code:     " + status[1]);
        EPLog.i(getClass().getName(), "job continue:   " + status[2]);
	}

	/**
	 * Bit values: EPS_OK_CANCEL 3 is EPS_CANCEL | EPS_OK, and EPS_CANCEL_CONTINUE 5 is EPS_CANCEL
	 * | EPS_CONTINUE.
	 */
	public final int EPS_CANCEL = 1;
	public final int EPS_OK = 2;
	public final int EPS_CONTINUE = 4;
	public final int EPS_OK_CANCEL = 3;
	public final int EPS_CANCEL_CONTINUE = 5;

	/**
	 * errorInfo needs at least two elements, error code then choice type.
	 */
	public int epsWrapperPrintErrorNotifyCB(int[] errorInfo) {
        System.out.println("epsWrapperPrintErrorNotifyCB() call");
		int error_code = errorInfo[0];
		int choice_type = errorInfo[1];

		System.out.println("printer error" + error_code + ";;;choice type: " + choice_type);

		// every choice is answered with cancel
		switch (choice_type) {
		default:
			return EPS_CANCEL;
		}
	}
	
	private String printerList;
	
	private void javaDebugCB() {
		EPLog.i(getClass().getName(), debugString);
		// Reset after logging so the next debug message is logged alone.
		debugString = "";
	}

    /**
     * volatile so that values written by one thread are visible to another, as when the probing
     * thread and the callback run on different threads.
     */
    volatile String printerId;
    volatile String printerIp;
	volatile boolean bInvalidId = false;
	private String debugString;

	private void findPrinterCB() {
		if (printerList != null && printerList.length() > 0) {
			EPLog.i(getClass().getName(), "EXTRACT Printer information: " + printerList);
			// Splits on the literal "||"; "a||b||c||d||e" gives name "b", IP "c" and ID "e", and
			// serial_no stays "" because there are five fields, not six; fewer than five fields
			// throws.
			String[] printInfo = printerList.split("\\|\\|");
			if(printerIp != null   && printerId != null &&
			   printerIp.equals(printInfo[2]) && !printerId.equals(printInfo[4])) {
				bInvalidId = true;
				EPLog.e(getClass().getName(), "Invalid IP Printer: Expected = " + printerId);
			}
			else {
				if (mIsSearch && mHandler != null) {
					Message mesg = Message.obtain();
					mesg.what = 3;
					Bundle data = new Bundle();
					String serial_no = "";
					if((printInfo.length == 6) && (printInfo[5] != null)) {
						serial_no = printInfo[5];
					}
					data.putString("name", printInfo[1]);
					data.putString("ip", printInfo[2]);
					data.putString("id", printInfo[4]);
					data.putString("serial_no", serial_no);
					mesg.setData(data);
					mHandler.sendMessage(mesg);
				}
			}
		}
		// Cleared on every path so a later callback never reprocesses an old list.
		printerList = "";
	}

    private Handler mHandler;
    private boolean mIsSearch;

    public void setHanlder(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void setSearchStt(boolean stt) {
        this.mIsSearch = stt;
    }

	public static final int EPS_PROTOCOL_LPR = 0x40;
    public static final int EPS_PROTOCOL_RAW = 0x80;
    /**
     * 0xC0 is 0x40 | 0x80, both protocol bits set.
     */
    public static final int EPS_PROTOCOL_NET = 0xC0;

// ******************PRINTER ERROR RETURN VALUE***********************
    public static final int EPS_ERR_NONE = 0;
    public final static int EPS_ERR_LIB_INTIALIZED = -1050;
	public static final int EPS_ERR_PRINTER_NOT_SUPPORTED = -1016;
    public static final int EPS_ERR_COMM_ERROR = -1100;
	public static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
    /**
     * Positive (0x2A is 42), unlike the negative error codes above.
     */
    public static final int EPS_FIND_CANCELED = 0x2A;
	
	public native int epsWrapperDoMainteCmd(int nType);
	
	public native int epsWrapperGetStatus(int status[]);
	
	public native int epsWrapperGetSupportedMedia();
	
	public native int epsWrapperGetInkInfo(MaintainPrinterInfo infor);

	public native int[] epsWrapperGetPaperInfo();

	public native int[] epsWrapperGetBatteryInfo();

	public enum PrinterFirmInfo {
		NicFlg,
		NetVer,
		MainVer,
		FY,
		MarketID
	}

	/**
	 * Buffer sizes are fixed and each string buffer must hold a zero byte; if any conversion
	 * throws, the map is cleared so callers get all five entries or none.
	 */
	public int getFirmwareInfo(EnumMap<PrinterFirmInfo, String> fwInfo) {
		byte[] nicFlg = new byte[1];
		byte[] netVer = new byte[6];
		byte[] mainVer = new byte[7];
		byte[] fy = new byte[5];
		byte[] marketID = new byte[3];
		int ret = epsWrapperGetFirmwareInfo(nicFlg, netVer, mainVer, fy, marketID);
		fwInfo.clear();
		if(ret == EPS_ERR_NONE) {
			try {
				// Adds the digit offset, so a flag byte of 1 becomes the string "1".
				fwInfo.put(PrinterFirmInfo.NicFlg,	"" + (char) (nicFlg[0] + '0'));
				fwInfo.put(PrinterFirmInfo.NetVer,	cStrToString(netVer));
				fwInfo.put(PrinterFirmInfo.MainVer,	cStrToString(mainVer));
				fwInfo.put(PrinterFirmInfo.FY,	cStrToString(fy));
				fwInfo.put(PrinterFirmInfo.MarketID,	cStrToString(marketID));
			} catch(RuntimeException ex) {
				fwInfo.clear();
			}
		}
		return ret;
	}

	public int getBatteryInfo(BatteryInfo info) {
		int[] retArray = epsWrapperGetBatteryInfo();
		// Index 0 is the result code; fields 1 to 3 are copied only on success, otherwise info
		// keeps its old values.
		if(retArray[0] == EPS_ERR_NONE) {
			info.powerSourceType = retArray[1];
			info.batteryChargeState = retArray[2];
			info.batteryRemain = retArray[3];
		}
		return retArray[0];
	}

	private String cStrToString(byte[] c) {
		String ret = new String(c);
		// Cuts at the first zero byte: bytes '1','2',0,0 give "12"; with no zero byte indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException.
		return ret.substring(0, ret.indexOf(0));
	}

	private native int epsWrapperGetFirmwareInfo(byte[] nicFlg, byte[] netVer, byte[] mainVer, byte[] fy, byte[] marketID);
}
