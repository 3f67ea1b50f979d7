/*
 * Builds outgoing frames through one helper and reads an incoming header to find its data length
 * and who leads the exchange. All four fill methods differ only in type byte, data and status
 * byte. calDataLen reports the lead through the PatternEntity it is given, because it already
 * returns the length.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * CCID-style framing: a 10-byte header (message type, 4-byte little-endian data length, slot,
 * sequence number, status, error, parameter) followed by the data.
 * Message types: 0x6F a command (SDK to device, or a device request to the SDK), 0x80 a data
 * block answering one (status 0x80 in byte 7: "wait", no data), 0x81 the SDK's stop answer,
 * 0x72 the device's stop request.
 */
public class CCID {
    public static final int HEADER_LEN = 0x0A;
    public static final byte CMD = 0x6F;
    public static final byte DATA_BLOCK = (byte) 0x80;
    public static final byte STOP = (byte) 0x81;
    public static final byte DEVICE_STOP = 0x72;
    public static final byte STATUS_WAIT = (byte) 0x80;

    /**
     * Byte 5, the slot, is always 0, and bytes 8 and 9 stay 0 from array creation. Example: len
     * 300 (0x12C) gives f[1] = 0x2C, f[2] = 0x01 and f[3] = f[4] = 0.
     */
    private static byte[] frame(byte type, byte[] data, int len, byte seq, byte status) {
        byte[] f = new byte[HEADER_LEN + len];
        f[0] = type;
        f[1] = (byte) len;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) (len >> 16);
        f[4] = (byte) (len >> 24);
        f[5] = 0x00;
        f[6] = seq;
        f[7] = status;
        // Skipping the copy when len is 0 lets the wait and stop frames pass null data.
        if (len > 0) {
            System.arraycopy(data, 0, f, HEADER_LEN, len);
        }
        return f;
    }

    /** A command frame (SDK to device). */
    public static byte[] fillCommandCmd(byte[] data, int len, byte seq) {
        return frame(CMD, data, len, seq, (byte) 0);
    }

    /** The SDK's reply to device request seq. */
    public static byte[] fillResponseCmd(byte[] data, int len, byte seq) {
        return frame(DATA_BLOCK, data, len, seq, (byte) 0);
    }

    /** Tells the device the SDK is still working on request seq. */
    public static byte[] fillResponseWaitCmd(byte seq) {
        return frame(DATA_BLOCK, null, 0, seq, STATUS_WAIT);
    }

    /** Answers the device's stop request seq. */
    public static byte[] fillResponseStopCmd(byte seq) {
        return frame(STOP, null, 0, seq, (byte) 0);
    }

    /**
     * The data length the header of buf announces (index bytes received so far), and who leads:
     * a data block answers the SDK (SDK_ACTIVE), a command is a device request (SDK_PASSIVE).
     * A device stop request is copied to stop. -1 when there is no complete header.
     */
    public static int calDataLen(int index, byte[] stop, byte[] buf, PatternEntity pattern) {
        // With fewer than 10 bytes, the length field may not have arrived yet.
        if (index < HEADER_LEN) {
            return -1;
        }
        if (buf[0] == DATA_BLOCK) {
            pattern.setSdkPattern(SDKPattern.SDK_ACTIVE);
        } else if (buf[0] == CMD || buf[0] == DEVICE_STOP) {
            pattern.setSdkPattern(SDKPattern.SDK_PASSIVE);
            if (buf[0] == DEVICE_STOP) {
                // Only the 10 header bytes are copied, so stop must hold at least that many.
                System.arraycopy(buf, 0, stop, 0, HEADER_LEN);
            }
        } else {
            // An unknown type sets NONE but still returns the length from bytes 1 to 4.
            pattern.setSdkPattern(SDKPattern.NONE);
        }
        // Masking with 0xFF stops sign extension: without it, a byte 0x80 would widen to
        // 0xFFFFFF80 and overwrite the higher bytes.
        return (buf[1] & 0xFF) | (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF) << 16 | (buf[4] & 0xFF) << 24;
    }
}
