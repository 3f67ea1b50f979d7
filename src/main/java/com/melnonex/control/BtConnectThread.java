/*
 * Background thread that opens the reader at a known MAC address, so the blocking open does not
 * run inside the scan callback. It stores the result code in the shared DeviceControl, then
 * reports success (code 0) or failure to the listener.
 */
package com.melnonex.control;

class BtConnectThread extends Thread {
	final BtDiscoveryListener parent;
	private final String address;
	private final BtConnectListener listener;

	BtConnectThread(BtDiscoveryListener parent, String address,
			BtConnectListener listener) {
		this.parent = parent;
		this.address = address;
		this.listener = listener;
	}

	@Override
	public void run() {
		this.parent.deviceControl.connectResult = this.parent.deviceControl.commClient
				.openDevice(address);

		if (this.parent.deviceControl.connectResult == 0) {// 连接成功
			DeviceControl.LOG.info("BtConnectListener 连接成功");
			listener.onConnectSucc();
		} else {// 连接失败
			DeviceControl.LOG.info("BtConnectListener 连接失败");
			listener.onConnectFail();

		}
	}
}
