// Stand-in for the Newland ME3x SDK (outside code): a contactless card found.
package com.newland.mtype.module.common.rfcard;

public class RFResult {
	private final byte[] cardSerialNo;

	public RFResult(byte[] cardSerialNo) {
		this.cardSerialNo = cardSerialNo;
	}

	public byte[] getCardSerialNo() {
		return cardSerialNo;
	}
}
