/*
 * Passes code 12, "Cancel success.", through onError on a separate thread; the report is skipped
 * when the callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 12 when the device confirms a cancel. Dropped when no callback is set.
 */
class NoAckCancelSuccessThread extends Thread {
	final CtrlMessageHandler handler;

	NoAckCancelSuccessThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(12, "Cancel success.");
		}
	}
}
