/*
 * Single-method callback, so an anonymous class can implement it with one override.
 */
package com.landicorp.mpos.reader;

/**
 * Error half of every reader listener: the reader reports a failed command with its code and text.
 */
public interface OnErrorListener {
    void onError(int errorCode, String errorMessage);
}
