/*
 * Sets a button's enabled state through one shared call.
 */
package com.epson.cameracopy.alt;

import android.widget.Button;

public class UiCommon {

	public static void setButtonEnabled(Button button, boolean enabled) {
		button.setEnabled(enabled);
	}
}
