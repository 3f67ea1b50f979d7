package com.elvotro.android.bluetooth;

/**
 * Listener of the Bluetooth reader's scan and link: found devices, end of scan, and the loss of
 * the connection.
 */
public interface BeepResult extends DiscoveryListener {
    void onDisconnected();
}
