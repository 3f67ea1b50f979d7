package com.elvotro.android.bluetooth;

/**
 * Results of a Bluetooth scan.
 */
public interface DiscoveryListener {
    void onDeviceFound(DiscoveredDevice device);

    void onDiscoveryFinished();
}
