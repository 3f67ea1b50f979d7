/*
 * Runs the reader SDK's initDevice on its own thread so the thread that starts it is not held up.
 */
package com.td.three.mmb.pay.xyfj;

/**
 * Readies the TY reader's SDK when no reader address is known yet.
 */
class DeviceInitThread extends Thread {
	final XYFJActivity activity;

	DeviceInitThread(XYFJActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.deviceApi.initDevice();
	}
}
