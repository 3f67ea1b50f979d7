// Stand-in for the Cylalix mPOS SDK (outside code): outcome of loading the PinKey key.
package com.cylalix.mpos.api.util;

public interface LoadPinKeyListener {
	void onLoadPinKeySucc();

	void onError(int code, String message);
}
