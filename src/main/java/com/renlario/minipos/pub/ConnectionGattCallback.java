/*
 * Receives GATT events and feeds them into QppConnection's static state and into QppApi. A connect
 * event starts service discovery and marks the link as connected. A disconnect event clears that
 * flag and closes the GATT handle. After discovery, servicesReady records whether
 * QppApi.initServices succeeded. Incoming characteristic changes go to QppApi, and each completed
 * descriptor write asks QppApi to enable the next notification, so notifications are switched on
 * one at a time.
 */
package com.renlario.minipos.pub;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class ConnectionGattCallback extends BluetoothGattCallback {

     final QppConnection owner;

     ConnectionGattCallback(QppConnection owner) {
        this.owner = owner;

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(QppConnection.TAG, "onConnectionStateChange : "+status+",  newState : "+newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // Acts on the shared static handle rather than the gatt argument, so it must already
            // be set by QppConnection.connect3. connected is set only after discovery has been
            // requested.
            QppConnection.bluetoothGatt.discoverServices();
            QppConnection.connected = true;

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            QppConnection.connected = false;
            // close() releases the handle and sets it to null, so the next connect3 creates a new
            // GATT connection instead of reusing this one.
            owner.close();
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Passes the shared service and write-characteristic UUID lists; the outcome is kept in
        // servicesReady.
        if (QppApi.initServices(QppConnection.bluetoothGatt, QppConnection.serviceUuids, QppConnection.writeCharUuids)) {

            QppConnection.servicesReady = true;
        } else {

            QppConnection.servicesReady = false;

        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Every notification is passed on to QppApi unchanged.
        QppApi.handleCharacteristicChanged(gatt, characteristic);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.w(QppConnection.TAG, "onDescriptorWrite");
        // Chains notification setup: each descriptor write completion triggers the next enable,
        // which is why writes cannot overlap.
        QppApi.enableNextNotification(gatt, true);
    }
}
