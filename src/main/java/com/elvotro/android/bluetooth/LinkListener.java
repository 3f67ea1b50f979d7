package com.elvotro.android.bluetooth;

/**
 * Told when the Bluetooth link to the reader drops.
 */
public interface LinkListener {
    void onLinkLost();
}
