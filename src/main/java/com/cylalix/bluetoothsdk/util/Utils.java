/*
 * Converts between bytes and upper-case hex text, two characters per byte.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * Hex helpers of the Bluetooth SDK.
 */
public class Utils {
    /** The first len bytes as upper-case hex. */
    public static String bytesToHexString(byte[] src, int len) {
        // Null or a non-positive len gives "". A len past the array's end stops at the last byte.
        if (src == null || len <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < src.length; i++) {
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex text to bytes ("9001" gives 0x90 0x01). */
    public static byte[] str2bytes(String hex) {
        // An odd-length string drops its last character: "901" gives one byte, 0x90.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
