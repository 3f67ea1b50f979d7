/*
 * Relays system ACL-disconnected broadcasts to the shared BluetoothService: each intent is logged
 * by its action, then disconnect2 stops the connection thread and unregisters this receiver.
 */
package com.renlario.minipos.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlario.minipos.common.AppLogger;

class AclDisconnectReceiver extends BroadcastReceiver {
    final BluetoothService service;

    AclDisconnectReceiver(BluetoothService handle) {
        super();
        service = handle;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.info("BluetoothService", intent.getAction());
        service.disconnect2();
    }
}
