/*
 * Passes error 13, "Cancel failed.", to the callback reached through handler.outer.comm, on its
 * own thread; nothing is sent when that callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 13 when the cancel is given up after three tries. Dropped when no callback is set.
 */
class CancelGiveUpThread extends Thread {
	final CtrlMessageHandler handler;

	CancelGiveUpThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(13, "Cancel failed.");
		}
	}
}
