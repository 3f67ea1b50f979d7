/*
 * UI-thread task posted after a successful connect. It runs the activity's goCheck with the stored
 * deviceSN and type string "6".
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$12$1$1 implements Runnable {

	BluetoothBindActivity$12$1$1(BluetoothBindActivity$12$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.outer$1.context.goCheck(outer$1.outer$1.context.deviceSN, "6");
	}

	final BluetoothBindActivity$12$1 outer$1;
}
