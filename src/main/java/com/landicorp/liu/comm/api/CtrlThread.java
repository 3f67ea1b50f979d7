/*
 * Runs a looper thread for the raw link's CtrlThreadHandler; the volatile handler is assigned
 * before the latch counts down, so a caller waiting on the latch finds it set.
 */
package com.landicorp.liu.comm.api;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * The control looper of the raw link: runs CtrlThreadHandler.
 */
class CtrlThread extends Thread {
	final RawCommManager manager;
	private final CountDownLatch ready;
	volatile CtrlThreadHandler handler;

	CtrlThread(RawCommManager manager, CountDownLatch ready) {
		super("BluetoothCommManager_raw");
		this.manager = manager;
		this.ready = ready;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new CtrlThreadHandler(this);
		ready.countDown();
		Looper.loop();
	}
}
