/*
 * Forwards turning NFC foreground dispatch on and off to NfcTagUtils with the same arguments,
 * adding no state or checks of its own.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.content.IntentFilter;

/**
 * NFC foreground dispatch: the dispatch part of NfcTagUtils under the name the screens call.
 */
public class NfcDispatchUtils {

    public static void enableForegroundDispatch(Activity activity, IntentFilter[] filters, String[][] techLists) {
        NfcTagUtils.enableForegroundDispatch(activity, filters, techLists);
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcTagUtils.disableForegroundDispatch(activity);
    }
}
