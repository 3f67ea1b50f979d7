/*
 * Keeps command and reply fields in a loosely typed map. The put overloads store a value by key,
 * and each getter converts whatever type is stored into the type it returns, falling back to 0xFF
 * or null. join and the hex helpers build and print the byte arrays these fields hold.
 */
package com.renlario.minipos.common;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Named command and reply fields kept in a map: a Byte, a byte[] or a String per key.
 */
public class ByteUtils {

    public static void putByte(Map<String, Object> map, String key, byte value) {
        map.put(key, Byte.valueOf(value));
    }

    /**
     * Same boxed Byte as putByte stores; both names write the identical entry.
     */
    public static void put(Map<String, Object> map, String key, byte value) {
        map.put(key, Byte.valueOf(value));
    }

    public static void put(Map<String, Object> map, String key, byte[] value) {
        map.put(key, value);
    }

    public static void put(Map<String, Object> map, String key, String value) {
        map.put(key, value);
    }

    /**
     * A missing key (or a missing map) reads as -1 (0xFF), which no caller takes for success.
     */
    public static byte getByte(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Byte) {
            return (Byte) value;
        }
        // A byte[] value yields its first byte. An empty array falls through to the 0xFF default,
        // and so does a String value.
        if (value instanceof byte[] && ((byte[]) value).length > 0) {
            return ((byte[]) value)[0];
        }
        return (byte) 0xFF;
    }

    /**
     * A Byte gives one byte, a String its bytes; a missing key gives null.
     */
    public static byte[] getBytes(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Byte) {
            return new byte[]{(Byte) value};
        }
        if (value instanceof String) {
            // Encoded with the platform default charset.
            return ((String) value).getBytes();
        }
        return null;
    }

    public static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof byte[]) {
            // A byte[] is decoded with the default charset. A Byte or any other value gives its
            // toString, so a stored Byte 5 reads as "5".
            return new String((byte[]) value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * Concatenates the parts in order; null parts add nothing.
     */
    public static byte[] join(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null list throws NullPointerException. For example, parts {0x01}, null and {0x02,
        // 0x03} give {0x01, 0x02, 0x03}.
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Upper-case hex of the first length bytes, e.g. {0x58, 0x4E} gives "584E".
     */
    public static String toHexString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of length and the array, so a length past the end is clamped; a
        // null array throws.
        for (int i = 0; i < length && i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The digits of length BCD bytes, e.g. {0x01, 0x24} gives "0124".
     */
    public static String bcdToString(byte[] data, int length) {
        // Each packed BCD byte already holds two decimal nibbles, so printing it as two hex digits
        // gives its digits.
        return toHexString(data, length);
    }
}
