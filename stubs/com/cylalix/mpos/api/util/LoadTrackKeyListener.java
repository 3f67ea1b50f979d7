// Stand-in for the Cylalix mPOS SDK (outside code): outcome of loading the TrackKey key.
package com.cylalix.mpos.api.util;

public interface LoadTrackKeyListener {
	void onLoadTrackKeySucc();

	void onError(int code, String message);
}
