// Stand-in for the Landi mPOS reader SDK (outside code): a progress message of a running call.
package com.landicorp.android.mpos.reader;

public class Progress {
	private final String strMessage;

	public Progress(String strMessage) {
		this.strMessage = strMessage;
	}

	public String getStrMessage() {
		return strMessage;
	}
}
