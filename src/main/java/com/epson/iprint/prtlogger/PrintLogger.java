/*
 * Print-end hook that receives a context and job parameters but records nothing.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;

import com.epson.iprint.prtlogger2.PrintParams;

public class PrintLogger {

	public static void onPrintEnd(Context context, PrintParams param) {
    }
}
