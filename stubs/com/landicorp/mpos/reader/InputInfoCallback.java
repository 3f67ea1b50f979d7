// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): PIN encryption result.
package com.landicorp.mpos.reader;

public interface InputInfoCallback {
	void onSuccess(InputInfoResult inputInfoResult);

	void onFail(ErrInfo errInfo);

	void onCancel();

	void onOrder(int order);

	void onRequestTime(int time);

	void onInputInfo(int length);
}
