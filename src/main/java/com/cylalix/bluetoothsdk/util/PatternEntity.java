/*
 * Mutable holder that lets CCID.calDataLen pass back the pattern alongside the length; it starts
 * as NONE.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * Holds the pattern a received frame belongs to (filled by CCID.calDataLen).
 */
public class PatternEntity {
    private SDKPattern sdkPattern = SDKPattern.NONE;

    public SDKPattern getSdkPattern() {
        return sdkPattern;
    }

    public void setSdkPattern(SDKPattern sdkPattern) {
        this.sdkPattern = sdkPattern;
    }
}
