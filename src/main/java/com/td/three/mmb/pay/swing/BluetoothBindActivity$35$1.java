/*
 * Runnable whose only job is to call activity.loadACMasterKey, so that call can be handed to a
 * thread or handler.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$35$1
implements Runnable {
	final BluetoothBindActivity$35 parent;
	
	BluetoothBindActivity$35$1(BluetoothBindActivity$35 parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		this.parent.activity.loadACMasterKey();
	}
}
