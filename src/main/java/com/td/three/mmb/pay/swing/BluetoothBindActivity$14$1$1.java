/*
 * UI-thread task posted once the PIN key has loaded. It moves on to binding the POS device.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$14$1$1 implements Runnable {
	BluetoothBindActivity$14$1$1(BluetoothBindActivity$14$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.outer$1.context.bindPosDevice();
	}

	final BluetoothBindActivity$14$1 outer$1;
}
