/*
 * Hands the given bytes to the callback's onReceive on a separate thread; the array is stored as
 * passed, not copied, and nothing is delivered when the callback is null.
 */
package com.landicorp.liu.comm.api;

/**
 * Hands the answer of a master-slave exchange to onReceive on its own thread. If no callback is set, the data is dropped.
 */
class MasterSlaveReceiveThread extends Thread {
	private final byte[] data;
	final CtrlMessageHandler handler;

	MasterSlaveReceiveThread(CtrlMessageHandler handler, byte[] data) {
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
