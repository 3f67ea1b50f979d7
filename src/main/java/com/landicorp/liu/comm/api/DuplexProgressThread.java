/*
 * Runs on its own thread to pass a duplex-mode progress payload to the manager callback's
 * onProgress, and skips the call when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DuplexProgressThread extends Thread {

	private final byte[] data;
	final CtrlMessageHandler handler;

	DuplexProgressThread(CtrlMessageHandler handler, byte[] data) {
		super();
		this.handler = handler;
		this.data = data;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onProgress(data);
		}
	}
}
