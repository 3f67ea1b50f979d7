package com.elvotro.android.config;

import android.util.Log;

/**
 * Per-class logger of the reader code. Level 4 means no recording of audio to files.
 */
public class Logger2 extends Logger {
    private static final int level = 4;

    private Logger2(String tag) {
        super(tag);
    }

    public static Logger2 getLogger(Class<?> cls) {
        return new Logger2(cls.getSimpleName());
    }

    public static int getLevel() {
        return level;
    }

    public void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void trace(String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public void d(String msg) {
        debug(msg);
    }

    public void log(String msg) {
        info(msg);
    }
}
