package com.elvotro.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvotro.android.bluetooth.DiscoveredDevice;

/* class com.elvotro.protol.android.DeviceDiscoveryReceiver : broadcast receiver for bluetooth
     device discovery; reports found devices and the end of discovery to the owner's listener. */
class DeviceDiscoveryReceiver extends BroadcastReceiver {

    /**
     * Reads and writes the owner's discoveryListener, discoveredAddresses and logger directly.
     */
    final BluetoothReader owner;

    DeviceDiscoveryReceiver(BluetoothReader owner) {
        this.owner = owner;
    }

    // may receive bt discovery events, etc.
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Devices whose address is already in discoveredAddresses are not reported again.
            if (owner.discoveredAddresses.indexOf(device.getAddress()) == -1) {
                owner.logger.debug("找到一个蓝牙设备  " + device.getName() + "--" + device.getAddress() );
                // skip devices without a usable name or address
                if (device.getName() != null && device.getAddress() != null && device.getAddress().length() > 0 && device.getName().length() > 3) {
                    DiscoveredDevice found = new DiscoveredDevice();
                    // With no listener set, found devices are logged but dropped.
                    if (owner.discoveryListener != null) {
                        found.setNameAndAddress(device.getName(), device.getAddress());

                        owner.discoveryListener.onDeviceFound(found);
                        owner.discoveredAddresses.add(device.getAddress());
                    }
                }

            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            owner.logger.debug("ACTION_DISCOVERY_FINISHED");
            // Discovery end is passed on only when a listener is set.
            if (owner.discoveryListener != null)
                owner.discoveryListener.onDiscoveryFinished();

        }
    }

}
