// Stand-in for the MF mPOS SDK (outside code): card data read by the EMV process.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class StartEmvResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.STARTEMVRESULT execResult;
	public boolean onlinePinInput;
	String pan;
	String track2;
	String track3;
	String expiry;
	String serial;
	String cardData;

	public StartEmvResult(String pan, String track2, String track3, String expiry, String serial, String cardData) {
		this.pan = pan;
		this.track2 = track2;
		this.track3 = track3;
		this.expiry = expiry;
		this.serial = serial;
		this.cardData = cardData;
	}

	public String getPrimaryAccountNo() { return pan; }
	public String getTrack2Data() { return track2; }
	public String getTrack3Data() { return track3; }
	public String getExpiryDate() { return expiry; }
	public String getCardSerialNo() { return serial; }
	public String getCardData() { return cardData; }
}
