/*
 * Static entry point for one command. Each send builds a new SdkManager, applies a wait, sends the
 * field map and copies the reply into a fresh HashMap. A wait from setTimeout is handed over once,
 * to the next send without defaultTimeout, and then cleared.
 */
package com.renlario.minipos.pub;

import android.content.Context;

import com.renlario.minipos.command.SdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one numbered command with its named fields to the connected reader through SdkManager
 * and returns the reply fields, "result" among them (0 on success).
 */
public class PosTransport {
    /** SdkManager's wait when nothing else was set, in seconds. */
    private static final int DEFAULT_TIMEOUT = 60;
    /** A wait set by setTimeout, handed to SdkManager with the next command. */
    private static Integer pendingTimeout = null;

    public static HashMap<String, Object> send(Context context, int cmd, HashMap<String, Object> data) {
        return send(context, cmd, false, data);
    }

    /**
     * defaultTimeout true waits the default 60 s whatever an earlier setTimeout left behind; the
     * card wait (command 17) uses it, since the reader waits up to 60 s for a card.
     */
    public static HashMap<String, Object> send(Context context, int cmd, boolean defaultTimeout, HashMap<String, Object> data) {
        SdkManager manager = new SdkManager(context);
        // defaultTimeout takes precedence and leaves pendingTimeout in place for a later send. For
        // example, after setTimeout(10), a card wait and then a plain send, the card wait uses 60
        // s and the plain send 10 s.
        if (defaultTimeout) {
            manager.setTimeout(DEFAULT_TIMEOUT);
        } else if (pendingTimeout != null) {
            manager.setTimeout(pendingTimeout);
            pendingTimeout = null;
        }
        Map<String, Object> reply = manager.sendCommand(cmd, data);
        // Copying turns whatever Map SdkManager returns into a HashMap the caller may change; a
        // null reply throws NullPointerException here.
        return new HashMap<String, Object>(reply);
    }

    /**
     * The wait of the next commands, in seconds; it stays until set again.
     */
    public static void setTimeout(int timeout) {
        pendingTimeout = timeout;
    }
}
