package com.elvotro.android.fsk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hex, BCD, text and MAC-block conversions of the reader code.
 */
public class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteToHex(byte b) {
        return new String(new char[] {HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    public static String byteToHexString(byte b) {
        return byteToHex(b);
    }

    public static String formatByte(byte b) {
        return byteToHex(b);
    }

    public static String toHexByte(byte b) {
        return byteToHex(b);
    }

    /** One length byte as two hex digits. */
    public static String intToHex(int value) {
        return byteToHex((byte) value);
    }

    public static String toHex(byte[] data) {
        return data == null ? "" : toHexString(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        return toHexString(data, offset, length);
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] data, int offset, int length) {
        return toHexString(data, offset, length);
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    public static String toAscii(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    public static String toAsciiString(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    public static String asciiToString(byte[] data) {
        return data == null ? "" : new String(data);
    }

    public static String toText(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    /** Eight '0'/'1' characters, most significant bit first. */
    public static String toBinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append(((b >> i) & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    public static char[] toBinaryChars(byte b) {
        return toBinaryString(b).toCharArray();
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Hex text to bytes; an odd count of digits is padded with a leading 0. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.trim();
        if ((s.length() & 1) == 1) {
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] hexToByteArray(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    /** Decimal digits packed two to a byte. */
    public static byte[] toBcd(String digits) {
        return hexToBytes(digits);
    }

    public static byte[] stringToBcd(String digits) {
        return hexToBytes(digits);
    }

    /** XOR of the data in 8-byte blocks, the last one padded with zeros. */
    public static byte[] toMacBlock(byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i % 8] ^= data[i];
        }
        return block;
    }

    public static byte[] calcMac(byte[] data) {
        return toMacBlock(data);
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static boolean isSingleByteChar(char c) {
        return c < 0x80;
    }

    /** Default code fields of the card-read frame: 4 and 3 zero bytes (7 in the frame length). */
    public static String firstDefaultCode() {
        return "00000000";
    }

    public static String secondDefaultCode() {
        return "000000";
    }

    public static String getDefaultFirstData() {
        return firstDefaultCode();
    }

    public static String getDefaultSecondData() {
        return secondDefaultCode();
    }

    /** Today's date as yyMMdd, the trade date of a card read. */
    public static String getDefaultData() {
        return formatDate(new Date(), "yyMMdd");
    }

    /** A string of bits, most significant first, as its value ("10000011" is 0x83). */
    public static int parseFlags(String bits) {
        return Integer.parseInt(bits, 2);
    }
}
