/*
 * Callback for Bluetooth connection results: connected, open failed, no matching device found by a
 * scan, or link lost.
 */
package com.melnonex.control;

public interface BtConnectListener {
    void onDisconnected();
    void onConnectSucc();
    void onDeviceNotFind();
    void onConnectFail();
}
