/*
 * Thread that calls deviceApi.disconnectDevice off the UI thread and keeps no state besides the
 * activity reference.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$31
extends Thread {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$31(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.deviceApi.disconnectDevice();
	}
}
