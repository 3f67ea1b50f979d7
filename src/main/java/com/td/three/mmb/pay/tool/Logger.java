/*
 * Writes debug messages to Log.d under the tag "pay"; String.valueOf makes a null message log as
 * "null".
 */
package com.td.three.mmb.pay.tool;

import android.util.Log;

/**
 * The app's debug log.
 */
public class Logger {
	private static final String TAG = "pay";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
