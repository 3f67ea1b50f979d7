/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.elvotro.android.audio;

/**
 * The audio line could not be opened.
 */
public class ConnectResult extends RuntimeException {
    public ConnectResult(String message) {
        super(message);
    }
}
