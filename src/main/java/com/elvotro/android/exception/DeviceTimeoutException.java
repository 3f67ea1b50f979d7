package com.elvotro.android.exception;

/**
 * The reader did not answer in time.
 */
public class DeviceTimeoutException extends RuntimeException {
    public DeviceTimeoutException(String message) {
        super(message);
    }
}
