// Stand-in for the Landi mPOS SDK (outside code, the adapter-style version): one listener with a
// no-op method per result; callers override the ones they wait for.
package com.landicorp.mpos.reader;

public abstract class BaseMposListener {
	public void onConnectionSucess() {
	}

	public void onConnectionFailed(Error error, String message) {
	}

	public void onGetDeviceInfoSucess(String info) {
	}

	public void onGetDeviceInfoFailed(Error error, String message) {
	}
}
