/*
 * Hands the given bytes to the callback's onReceive on a separate thread; the array is stored as
 * passed, not copied, so later writes to it show through.
 */
package com.landicorp.liu.comm.api;

/**
 * Hands a duplex data frame that raced a cancel to onReceive on its own thread. If no callback is set, the data is dropped.
 */
class DownloadDuplexThread extends Thread {
	private final byte[] data;
	final CtrlMessageHandler handler;

	DownloadDuplexThread(CtrlMessageHandler handler, byte[] data) {
		super();
		this.handler = handler;
		this.data = data;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onReceive(data);
		}
	}
}
