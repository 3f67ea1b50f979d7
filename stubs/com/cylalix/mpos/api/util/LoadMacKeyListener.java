// Stand-in for the Cylalix mPOS SDK (outside code): outcome of loading the MacKey key.
package com.cylalix.mpos.api.util;

public interface LoadMacKeyListener {
	void onLoadMacKeySucc();

	void onError(int code, String message);
}
