/*
 * Writes a debug log line only when the caller's flag is true.
 */
package com.mm.android.hsy.util;

import android.util.Log;

public class LcLog {

	public static void d(String tag, String msg, boolean debug) {
		if (debug) {
			Log.d(tag, msg);
		}
	}
}
