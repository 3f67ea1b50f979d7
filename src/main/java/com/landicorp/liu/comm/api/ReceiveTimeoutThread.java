/*
 * Thread that, once started, reports fixed code 19 and its text through
 * handler.outer.comm.callback, which is checked when run begins.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 19 when the answer did not come in time. Dropped when no callback is set.
 */
class ReceiveTimeoutThread extends Thread {
	final CtrlMessageHandler handler;

	ReceiveTimeoutThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(19, "Receive timeout.");
		}
	}
}
