/*
 * Started on a new thread by $30 when the master key import succeeds. It passes the static pinKey
 * as both key arguments to deviceApi.loadPinMacKey with a first argument of 0, and reports to the
 * activity's PIN and MAC listeners.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$30$1
implements Runnable {
	final BluetoothBindActivity$30 parent;
	
	BluetoothBindActivity$30$1(BluetoothBindActivity$30 parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		this.parent.activity.deviceApi.loadPinMacKey((byte) 0, 
				BluetoothBindActivity.pinKey, BluetoothBindActivity.pinKey,
				this.parent.activity.pinKeyListener, this.parent.activity.macKeyListener);
	}
}
