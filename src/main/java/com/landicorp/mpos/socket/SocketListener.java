/*
 * Five callbacks cover a socket's life: connect, each send and each receive with the bytes
 * involved, disconnect, and an error tagged with the stage where it happened.
 */
package com.landicorp.mpos.socket;

/**
 * Events of an AbstractSocketClient, delivered on the main thread.
 */
public interface SocketListener {

    /**
     * Where a socket operation failed (names as the client spells them).
     */
    enum ErrorType {
        CONNECTED_FIAILED,
        SEND_FAILED,
        RECEIIVE_FAILED
    }

    void onConnected();

    void onSent(byte[] data);

    void onReceived(byte[] data);

    void onDisconnected();

    void onError(ErrorType errorType);
}
