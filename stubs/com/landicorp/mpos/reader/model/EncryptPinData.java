// Stand-in for the Landi mPOS SDK (outside code): a PIN typed on the phone, to be encrypted by the reader.
package com.landicorp.mpos.reader.model;

public class EncryptPinData {
	private String cardNO;
	private String pinData;
	private byte pinKeyIndex;

	public String getCardNO() { return cardNO; }
	public void setCardNO(String cardNO) { this.cardNO = cardNO; }
	public String getPinData() { return pinData; }
	public void setPinData(String pinData) { this.pinData = pinData; }
	public byte getPinKeyIndex() { return pinKeyIndex; }
	public void setPinKeyIndex(byte pinKeyIndex) { this.pinKeyIndex = pinKeyIndex; }
}
