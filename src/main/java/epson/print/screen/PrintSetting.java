/*
 * Gives CameraPrintSetting a second class name. It adds nothing and passes the context and Kind
 * straight to the parent constructor.
 */
package epson.print.screen;

import android.content.Context;

import com.epson.cameracopy.ui.CameraPrintSetting;

/**
 * The print settings under the name the print screens and the service use; the same fields, keys
 * and Kind as CameraPrintSetting.
 */
public class PrintSetting extends CameraPrintSetting {

    public PrintSetting(Context context, Kind kind) {
        super(context, kind);
    }
}
