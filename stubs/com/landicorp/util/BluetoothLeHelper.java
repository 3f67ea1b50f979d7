// Stand-in for the Landi AndComLib BLE helper (com.landicorp.util.BluetoothLeHelper); the classic
// Bluetooth screen only creates it: it holds the adapter of the device.
package com.landicorp.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothLeHelper {
	final BluetoothAdapter adapter;

	public BluetoothLeHelper(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}
}
