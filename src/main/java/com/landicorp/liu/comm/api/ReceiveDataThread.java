/*
 * Delivers a duplex-mode data payload to the callback's onReceive on a separate thread, and does
 * nothing when no callback is registered.
 */
package com.landicorp.liu.comm.api;

class ReceiveDataThread extends Thread {

	private final byte[] data;
	final CtrlMessageHandler handler;

	ReceiveDataThread(CtrlMessageHandler handler, byte[] data) {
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
