// Stand-in for the Landi mPOS reader SDK (outside code): the connection listener of its newer
// openDevice(DeviceInfo, listener) form; both callbacks do nothing unless overridden.
package com.landicorp.android.mpos.reader;

public class MyConnectListener {

	public void onConnected() {
	}

	public void onFailed(int code) {
	}
}
