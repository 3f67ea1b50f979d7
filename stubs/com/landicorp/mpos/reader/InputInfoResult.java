// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): the PIN block made by the reader.
package com.landicorp.mpos.reader;

public class InputInfoResult {
	private final String encryptPin;

	public InputInfoResult(String encryptPin) {
		this.encryptPin = encryptPin;
	}

	public String getEncrtptPinString() {
		return encryptPin;
	}
}
