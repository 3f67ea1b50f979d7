/*
 * Implementers must supply all fifteen methods. Only onError carries data (a code and a message);
 * the rest just signal a state or a failure.
 */
package com.elvotro.protol.android;

/**
 * Events of the audio-jack reader protocol.
 */
public interface ReaderListener {
    void onWaitingSwipe();

    void onWaitingInput();

    void onWaitingPin();

    void onWaitingOper();

    void onICWaitingOper();

    void onNoResponse();

    void onDeviceOpenError();

    void onError(int code, String msg);

    void onTimeout();

    void onChecksumError();

    void onKeyError();

    void onDeviceReady();

    void onDeviceUnavailable();

    void onDevicePlugged();

    void onDeviceUnplugged();
}
