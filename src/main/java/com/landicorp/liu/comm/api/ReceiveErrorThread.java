/*
 * Thread that, once started, hands a CommError's code and message to the callback reached through
 * handler.outer.comm. The callback is read when run begins.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports a receive error with its code and text. Dropped when no callback is set.
 */
class ReceiveErrorThread extends Thread {
	final CtrlMessageHandler handler;
	private final CommError error;

	ReceiveErrorThread(CtrlMessageHandler handler, CommError error) {
		super();
		this.handler = handler;
		this.error = error;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(error.getErrorCode(), error.getMessage());
		}
	}
}
