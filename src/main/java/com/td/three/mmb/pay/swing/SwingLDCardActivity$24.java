/*
 * Connects the device API to the device named deviceName on its own thread, with a 60000 ms
 * timeout.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$24 extends Thread {
	
	SwingLDCardActivity$24(SwingLDCardActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.deviceApi.connectByName(this.activity.deviceName, 60000);
	}
	final SwingLDCardActivity activity;
}
