/*
 * Thread that, once started, reports fixed code 17 and its text through
 * handler.outer.comm.callback, read when run begins.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 17 when a command got no answer in time. Dropped when no callback is set.
 */
class SendTimeoutThread extends Thread {
	final CtrlMessageHandler handler;

	SendTimeoutThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(17, "Send timeout.");
		}
	}
}
