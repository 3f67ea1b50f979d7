package com.elvotro.android.fsk;

/**
 * The app's names for the ByteUtil conversions it uses.
 */
public class DataUtil {

    public static String bytesToString(byte[] data, int offset, int length) {
        return ByteUtil.bytesToString(data, offset, length);
    }

    public static String getCurrentDate() {
        return ByteUtil.getDefaultData();
    }

    public static int binaryToByte(String bits) {
        return ByteUtil.parseFlags(bits);
    }
}
