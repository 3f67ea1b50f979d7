/*
 * Passes error 13, "Cancel failed.", to the callback on a separate thread; the report is skipped
 * when that callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 13 when the device refuses a cancel. Dropped when no callback is set.
 */
class NoAckCancelFailedThread extends Thread {
	final CtrlMessageHandler handler;

	NoAckCancelFailedThread(CtrlMessageHandler handler) {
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
