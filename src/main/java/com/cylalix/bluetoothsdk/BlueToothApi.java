/*
 * Static entry point for one reader link. connect replaces any current CommThread with one on the
 * given socket. transmit wraps a command in a frame with the next sequence number and blocks in
 * CommThread for the answer, and respond passes a reply to a device request. The on... methods
 * forward to the single registered listener and do nothing when none is set. The link, listener
 * and sequence counter are shared static state, so one reader is served at a time.
 */
package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.util.CCID;

/**
 * The SDK's link to the reader over an RFCOMM socket: sends commands and returns the answers,
 * and passes the device's own requests, stop requests and errors to the listener.
 */
public class BlueToothApi {

    /** What the device asks of the SDK, and the link's errors. */
    public interface DeviceListener {
        void onDeviceRequest(byte[] tlv, byte flowNo);

        void onStop(boolean receiveOk);

        void onError(int errorCode);
    }

    /**
     * transmit and respond read this once into a local, so a concurrent disconnect cannot turn it
     * null between the check and the call.
     */
    private static CommThread commThread;
    private static DeviceListener listener;
    /**
     * Used then incremented for each command. As a byte it goes from 0x7F to 0x80 and from 0xFF
     * back to 0x00 on the wire.
     */
    private static byte seq;

    public static synchronized void connect(BluetoothSocket socket) {
        // Closes the old link first, so at most one CommThread is held.
        disconnect();
        commThread = new CommThread(socket);
    }

    public static synchronized void disconnect() {
        if (commThread != null) {
            commThread.disconnect();
            commThread = null;
        }
    }

    public static void setListener(DeviceListener l) {
        listener = l;
    }

    /**
     * Sends a command and waits up to timeout ms for the answer, which is copied to out. Returns
     * its length, -3 on a timeout, -99 while the device leads the exchange, -1 with no link.
     */
    public static int transmit(byte[] cmd, byte[] out, long timeout) {
        CommThread t = commThread;
        if (t == null) {
            return -1;
        }
        // The frame is the 10-byte CCID header followed by cmd.
        byte[] frame = CCID.fillCommandCmd(cmd, cmd.length, seq++);
        return t.transCommand(frame, frame.length, out, timeout);
    }

    /** Answers the device's request flowNo (hex data). */
    public static void respond(String response, byte flowNo) {
        CommThread t = commThread;
        if (t != null) {
            t.onResponseToDevice(response, flowNo);
        }
    }

    public static void onError(int errorCode) {
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    public static void onReceiveDeviceRequest(byte[] tlv, byte flowNo) {
        if (listener != null) {
            listener.onDeviceRequest(tlv, flowNo);
        }
    }

    public static void onStop(boolean receiveOk) {
        if (listener != null) {
            listener.onStop(receiveOk);
        }
    }
}
