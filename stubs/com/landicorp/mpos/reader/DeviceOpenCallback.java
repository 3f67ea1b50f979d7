// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): the reader link opened or not.
package com.landicorp.mpos.reader;

public interface DeviceOpenCallback {
	void onOpenSuccess(String identifier);

	void onOpenFail(ErrInfo errInfo);
}
