/*
 * Fills a PrintParams from the context, image list and memory-card flag; the body leaves
 * printParams unchanged.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;

import com.epson.iprint.prtlogger2.PrintParams;

import epson.print.EPImageList;

public class PrintParamSetIprint {
	/**
	 * make up PrintParams.
	 */
	public static void makeUpPrintParams(PrintParams printParams, Context context, 
									EPImageList gImageList, int useMemcard){
    }

}
