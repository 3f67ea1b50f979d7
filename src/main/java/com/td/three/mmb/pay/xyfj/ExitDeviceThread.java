/*
 * Calls disconnectDevice on a separate thread so the closing screen does not wait on it.
 */
package com.td.three.mmb.pay.xyfj;

/**
 * Lets go of the TY reader when the screen closes.
 */
class ExitDeviceThread extends Thread {
	final XYFJActivity activity;

	ExitDeviceThread(XYFJActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.deviceApi.disconnectDevice();
	}
}
