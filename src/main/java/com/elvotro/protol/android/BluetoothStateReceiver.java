package com.elvotro.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvotro.android.bluetooth.DiscoveredDevice;

/**
 * Bluetooth broadcasts for the controller: found devices and the end of a scan go to the listener
 * of the scan, a dropped link to its disconnect callback.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private final CardReaderController controller;

    public BluetoothStateReceiver(CardReaderController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            DiscoveredDevice found = new DiscoveredDevice();
            found.setNameAndAddress(device.getName(), device.getAddress());
            if (controller.foundDevices != null) {
                controller.foundDevices.add(found);
            }
            if (controller.selectedDevice != null) {
                controller.selectedDevice.onDeviceFound(found);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (controller.selectedDevice != null) {
                controller.selectedDevice.onDiscoveryFinished();
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getAddress().equals(controller.connectedAddress)
                    && controller.selectedDevice != null) {
                controller.selectedDevice.onDisconnected();
            }
        }
    }
}
