package com.elvotro.mackey;

/**
 * Factory MAC keys of the readers, one per customer build (index = Customer ordinal), as hex.
 */
public class ConstantMacKey {
    private static final String[] KEYS = {
        "3A5B7C9D1E2F4061",
        "5D2C7A9E3B1F4068",
        "6E1D8B2A4C3F5079",
        "7F0E9C1B5D2A6184",
    };

    public static String getMacKey(int customer) {
        return KEYS[customer];
    }
}
