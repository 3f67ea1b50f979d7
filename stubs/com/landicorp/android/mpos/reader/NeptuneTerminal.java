// Stand-in for the Landi mPOS reader SDK (outside code): the callback type of its newer
// terminal calls (getDeviceInfo).
package com.landicorp.android.mpos.reader;

public interface NeptuneTerminal {

	interface Callback<T> {
		void onSuccess(T result);

		void onFailed(int code);

		void onProgress(Progress progress);
	}
}
