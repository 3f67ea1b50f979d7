/*
 * Starts the Bluetooth connect using deviceName and mac. It creates the connect listener only
 * while the field is null, so later runs reuse the same listener.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$12 implements Runnable {

	BluetoothBindActivity$12(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {
		if (context.mBtConnectListener == null) {
			context.mBtConnectListener = new BluetoothBindActivity$12$1(
					this);
		}
		context.mBluetoothMposDevice.connect(context.deviceName,
				context.mac, context.mBtConnectListener);
	}

	final BluetoothBindActivity context;
}
