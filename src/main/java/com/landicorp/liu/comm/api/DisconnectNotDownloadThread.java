/*
 * Passes error 15, "Device disconnected.", to the callback on a separate thread; the report is
 * skipped when that callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code 15 when the link is lost. Dropped when no callback is set.
 */
class DisconnectNotDownloadThread extends Thread {
	final CtrlMessageHandler handler;

	DisconnectNotDownloadThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(15, "Device disconnected.");
		}
	}
}
