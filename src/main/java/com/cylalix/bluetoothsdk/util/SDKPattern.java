/*
 * Set by CCID.calDataLen from the type byte of each received header.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * Who leads the exchange on the link: nobody, the SDK (it sent a command and waits for the
 * answer) or the device (it sent a request and waits for the SDK's reply).
 */
public enum SDKPattern {
    NONE, SDK_ACTIVE, SDK_PASSIVE
}
