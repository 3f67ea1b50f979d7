/*
 * Consumer side of CommThread's static answer queue. It polls once, and when the queue is empty it
 * sleeps TIME_UNIT_DELAY_IN_COMM and returns 0, so callers loop until an answer arrives.
 */
package com.cylalix.bluetoothsdk.util;

import com.cylalix.bluetoothsdk.connect.CommThread;

/**
 * Takes the device's answers out of the link's queue.
 */
public class Protocols {
    /** Copies the next answer into response; its length, or 0 when none has come yet. */
    public static int getNextCCID(byte[] response) {
        byte[] next = CommThread.deviceResponseCCIDCache.poll();
        if (next == null) {
            try {
                Thread.sleep(CommThread.TIME_UNIT_DELAY_IN_COMM);
            } catch (InterruptedException e) {
                return 0;
            }
            return 0;
        }
        // response must be at least as long as the answer, or arraycopy throws.
        System.arraycopy(next, 0, response, 0, next.length);
        return next.length;
    }
}
