package com.elvotro.android.util;

import com.elvotro.android.fsk.ByteUtil;

import java.io.UnsupportedEncodingException;

/**
 * Text and hex views of reply bytes for the audio swiper.
 */
public class ByteUtils {

    public static String toAsciiString(byte[] data, int offset, int length) throws UnsupportedEncodingException {
        return new String(data, offset, length, "US-ASCII");
    }

    public static String toHexRange(byte[] data, int offset, int length) {
        return ByteUtil.toHexString(data, offset, length);
    }

    public static short readShort(byte[] data, int offset) {
        return com.elvotro.android.config.ByteUtils.readShort(data, offset);
    }

    public static String toHex(byte[] data) {
        return ByteUtil.toHex(data);
    }
}
