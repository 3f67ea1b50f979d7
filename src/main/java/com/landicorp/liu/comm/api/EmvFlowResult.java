/*
 * A 16-bit counter under the class lock: next returns the current value and adds 8 with wrap, so
 * 0xFFF8 is handed out and 0x0000 follows; setFrameNumber masks a negative short, e.g. -8 becomes
 * 0xFFF8.
 */
package com.landicorp.liu.comm.api;

/**
 * Number of the next frame sent on the link. A data frame takes the number and moves it on by 8
 * (16-bit, wrapping); the device acknowledges frame N with an ACK numbered N+1.
 */
class EmvFlowResult {
    private static int frameNumber;

    static synchronized int getFrameNumber() {
        return frameNumber;
    }

    static synchronized void setFrameNumber(short n) {
        frameNumber = n & 0xFFFF;
    }

    static synchronized int next() {
        int n = frameNumber;
        frameNumber = (frameNumber + 8) & 0xFFFF;
        return n;
    }
}
