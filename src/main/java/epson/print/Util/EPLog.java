/*
 * Static pass-through to android.util.Log with no state of its own; Debug.isDebuggerConnected is
 * checked on each call, so attaching a debugger mid-run enables the gated levels at once.
 */
package epson.print.Util;

import android.os.Debug;
import android.util.Log;

/**
 * App log: d always logs; v, i, w and e log only while a debugger is attached
 * (the same rule as the nested EPxLog classes of CropImageActivity and ImageCollect).
 */
public class EPLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (Debug.isDebuggerConnected()) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (Debug.isDebuggerConnected()) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (Debug.isDebuggerConnected()) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (Debug.isDebuggerConnected()) {
			Log.e(tag, msg);
		}
	}
}
