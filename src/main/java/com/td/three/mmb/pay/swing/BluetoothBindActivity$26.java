/*
 * Background thread that calls deviceApi.connectByName with activity.deviceName and 60000, keeping
 * that call off the UI thread.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$26 extends Thread {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$26(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.deviceApi.connectByName(this.activity.deviceName, 60000);
	}
}
