/*
 * Static pass-through to android.util.Log at four levels. Each call logs the message unchanged
 * under the caller's tag and does no level filtering of its own.
 */
package com.renlario.minipos.common;

import android.util.Log;

/**
 * Log lines of the SDK, under the tag its callers pass.
 */
public class AppLogger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
