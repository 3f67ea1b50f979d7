package com.elvotro.android.config;

import com.elvotro.android.fsk.ByteUtil;

/**
 * Hex conversion and 16-bit reads of the reader code.
 */
public class ByteUtils {

    public static byte[] hexToBytes(String hex) {
        return ByteUtil.hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteUtil.hexToBytes(hex);
    }

    public static String toHexString(byte[] data) {
        return data == null ? "" : ByteUtil.toHexString(data, 0, data.length);
    }

    /** Big-endian 16-bit value at offset (frame lengths). */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /** Little-endian 16-bit value at offset (PCM samples). */
    public static short getShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    /**
     * Appends count bytes of src from srcOffset to dest, whose first destLength bytes are kept;
     * the result grows in steps of grow bytes.
     */
    public static byte[] append(byte[] dest, int destLength, byte[] src, int srcOffset, int count, int grow) {
        int need = destLength + count;
        byte[] out = dest;
        if (out == null || out.length < need) {
            int size = grow <= 0 ? need : ((need + grow - 1) / grow) * grow;
            out = new byte[size];
            if (dest != null && destLength > 0) {
                System.arraycopy(dest, 0, out, 0, destLength);
            }
        }
        System.arraycopy(src, srcOffset, out, destLength, count);
        return out;
    }
}
