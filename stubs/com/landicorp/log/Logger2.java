// Stand-in for the Landi AndComLib logger (com.landicorp.log.Logger2): writes to the Android log.
package com.landicorp.log;

import android.util.Log;

public class Logger2 {
	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
