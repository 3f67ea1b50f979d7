/*
 * Passes debug, error and info lines straight to android.util.Log under the given tag.
 */
package com.landicorp.download;

import android.util.Log;

/**
 * Log of the download link.
 */
class Log2 {
	static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
