// Stand-in for the Cylalix mPOS SDK (outside code): outcome of loading the MasterKey key.
package com.cylalix.mpos.api.util;

public interface LoadMasterKeyListener {
	void onLoadMasterKeySucc();

	void onError(int code, String message);
}
