/*
 * Static helpers with no shared state: a file copy handed to FileUtils, a single boolean
 * preference write, and a one-button message dialog.
 */
package epson.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.epson.cameracopy.alt.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Small helpers shared by the print screens.
 */
public class Utils {

    /**
     * Copies src over dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Any IOException from FileUtils.copy reaches the caller unchanged;
        // EPPrinterManager.beginEdit turns it into a failed edit.
        FileUtils.copy(src, dst);
    }

    /**
     * Stores one boolean in the named preferences.
     */
    public static void savePref(Context context, String prefsName, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit writes before it returns, so a read made right after savePref sees the value; its
        // boolean result is dropped.
        editor.commit();
    }

    /**
     * A message dialog with one button that closes it.
     */
    public static Dialog makeMessageBox(Context context, String title, String message, String button) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
