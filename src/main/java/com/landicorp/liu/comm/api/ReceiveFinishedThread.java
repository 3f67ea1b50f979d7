/*
 * Thread that, once started, reports fixed code 20 and its text to the same callback path as the
 * other receive threads, checked when run begins.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 20 when a frame other than data or message ends the exchange. Dropped when no callback is set.
 */
class ReceiveFinishedThread extends Thread {
	final CtrlMessageHandler handler;

	ReceiveFinishedThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(20, "Receive finished.");
		}
	}
}
