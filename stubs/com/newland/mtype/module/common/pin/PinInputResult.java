// Stand-in for the Newland ME3x SDK (outside code): a PIN block entered on the reader.
package com.newland.mtype.module.common.pin;

public class PinInputResult {
	private final byte[] encrypPin;
	private final int inputLen;

	public PinInputResult(byte[] encrypPin, int inputLen) {
		this.encrypPin = encrypPin;
		this.inputLen = inputLen;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public int getInputLen() {
		return inputLen;
	}
}
