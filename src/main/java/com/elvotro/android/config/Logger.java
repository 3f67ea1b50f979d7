package com.elvotro.android.config;

import android.util.Log;

/**
 * Tagged log output of the reader code.
 */
public class Logger {
    protected final String tag;

    protected Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
