/*
 * Passes error -10, with a download-disconnect message, to the callback on a separate thread; the
 * report is skipped when that callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Reports code -10 when the link is lost during a download. Dropped when no callback is set.
 */
class DisconnectDownloadThread extends Thread {
	final CtrlMessageHandler handler;

	DisconnectDownloadThread(CtrlMessageHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.outer.comm.callback != null) {
			handler.outer.comm.callback.onError(-10, "Device disconnected during download.");
		}
	}
}
