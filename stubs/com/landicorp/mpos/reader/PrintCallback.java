// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): slip printing result.
package com.landicorp.mpos.reader;

public interface PrintCallback {
	void onPrintSuccess();

	void onPrintFail(int errorCode, String errorMsg);

	void onPrintCheckLeftPaper(int left);
}
