/*
 * Handles Bluetooth discovery broadcasts for a NewlandController. Each ACTION_FOUND device becomes
 * an entry and, unless the owner already knows its name, goes into the owner's nameToAddress map
 * and entries list. If that name matches the owner's targetName, ignoring case, the owner gets
 * discoveryState 1 and the target's address, and discovery on the owner's adapter is cancelled.
 */
package com.td.three.mmb.pay.device.newland;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 
 * 蓝牙设备搜素广播监听类
 * 
 */
class BluetoothDiscoveryReceiver extends BroadcastReceiver {

	final NewlandController owner;

	BluetoothDiscoveryReceiver(NewlandController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context,
			Intent intent) {
		String str = intent.getAction();
		// Broadcasts with any other action fall through and are ignored.
		if (BluetoothDevice.ACTION_FOUND.equals(str)) {
			Log.e("onReceive", "onReceive");
			BluetoothDevice bluetoothDevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A device with no name is labelled by its address, so the map key and the target-name
			// comparison always get a non-null string.
			BluetoothDeviceEntry tempDevice = new BluetoothDeviceEntry(
					bluetoothDevice.getName() == null ? bluetoothDevice
							.getAddress() : bluetoothDevice.getName(),
					bluetoothDevice.getAddress());
			Log.e("tempDevice.name", "" + tempDevice.name);
			Log.e("tempDevice.address", "" + tempDevice.address);
			// The check uses the raw device name, which can be null, while the map key uses the
			// label that falls back to the address.
			if (!owner.isDeviceNamed(bluetoothDevice.getName())) {
				owner.nameToAddress.put(tempDevice.name, tempDevice.address);
				owner.entries.add(tempDevice);
				Log.e("blueName", "==" + owner.targetName );
				if (owner.targetName.equalsIgnoreCase(tempDevice.name)) {
					owner.discoveryState = 1;
					owner.targetAddress = tempDevice.address;
					Log.e("找到需要的对象", "找到需要的对象");
					// Cancelling discovery stops further ACTION_FOUND broadcasts once the wanted
					// device is known.
					owner.adapter.cancelDiscovery();				
				}

			}

		}
	}
}
