/*
 * Adds to the app's shared logger a check of whether the installed app was built debuggable.
 */
package com.epson.iprint.wifidirect;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The log of this package: the app's log (epson.print.Util.EPLog) plus the debuggable check.
 */
public class EPLog extends epson.print.Util.EPLog {

    /** True when the app is built debuggable; the result is logged. */
    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; every call also writes a debug
        // log line.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        d("EPLog", "isDebuggable = " + debuggable);
        return debuggable;
    }
}
