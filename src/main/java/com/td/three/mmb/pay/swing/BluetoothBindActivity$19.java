/*
 * Loads the static mJHLpinKey into the JHL controller with index byte 0, creating a new listener
 * on each run.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$19 implements Runnable {
	BluetoothBindActivity$19(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {
		BluetoothBindActivity.mJHLController.loadPinKey((byte)0, BluetoothBindActivity.mJHLpinKey,
				new BluetoothBindActivity$19$1(this));
	}

	final BluetoothBindActivity context;
}
