package com.elvotro.android.data;

/**
 * Reader firmware versions, written as a 3-letter model prefix and a number ("vHH1.04").
 */
public class VersionUtil {

    /** True from firmware 3.0 on, which keeps its communication rate across versions. */
    public static boolean isHighVersion(String version) {
        try {
            return Double.parseDouble(version.substring(3, 7)) >= 3.0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
