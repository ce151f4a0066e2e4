package com.epson.cameracopy.alt;

import android.content.Context;

import epson.print.MyPrinter;

public class AdditionalPrinterInfo {

    /**
     * Return the resolution of the current printer's print mode.
     * @return:
     *    dpi : 360 if the current printer language is 1, otherwise 300.
     */
    public static int getCurrentPrintModeResolution(Context context) {
        MyPrinter printer = MyPrinter.getCurPrinter(context);
        // Printer language 1 gets 360 dpi; every other language value gets 300.
        if (printer.getLang() == 1)
            return 360;
        return 300;
    }
}
