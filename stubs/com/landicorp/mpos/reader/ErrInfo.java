// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): a failure's text.
package com.landicorp.mpos.reader;

public class ErrInfo {
	private final int code;
	private final String error;

	public ErrInfo(int code, String error) {
		this.code = code;
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
