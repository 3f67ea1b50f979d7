// Stand-in for the Landi mPOS SDK (outside code): result of a PBOC trade (IC data as TLV, PIN block).
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {
	private final byte[] icCardData;
	private final byte[] pwdData;

	public StartPBOCResult(byte[] icCardData, byte[] pwdData) {
		this.icCardData = icCardData;
		this.pwdData = pwdData;
	}

	public byte[] getICCardData() { return icCardData; }
	public byte[] getPwdData() { return pwdData; }

	@Override
	public String toString() {
		return "StartPBOCResult[icCardData=" + readersim.SimulatedReader.hex(icCardData) + "]";
	}
}
