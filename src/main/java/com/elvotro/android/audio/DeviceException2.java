/*
 * Unchecked exception carrying only a message, for failures while reading the audio line.
 */
package com.elvotro.android.audio;

/**
 * The audio line failed while reading.
 */
public class DeviceException2 extends RuntimeException {
    public DeviceException2(String message) {
        super(message);
    }
}
