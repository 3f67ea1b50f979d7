package com.elvotro.android.exception;

/**
 * The reader answered wrongly or not at all.
 */
public class DeviceException2 extends RuntimeException {
    public DeviceException2(String message) {
        super(message);
    }
}
