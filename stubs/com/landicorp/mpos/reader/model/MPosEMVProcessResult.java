// Stand-in for the Landi mPOS SDK (outside code): card data read by the EMV process.
package com.landicorp.mpos.reader.model;

public class MPosEMVProcessResult {
	private final String pan;
	private final String panSerial;
	private final String track2;
	private final String expireData;

	public MPosEMVProcessResult(String pan, String panSerial, String track2, String expireData) {
		this.pan = pan;
		this.panSerial = panSerial;
		this.track2 = track2;
		this.expireData = expireData;
	}

	public String getPan() { return pan; }
	public String getPanSerial() { return panSerial; }
	public String getTrack2() { return track2; }
	public String getExpireData() { return expireData; }

	@Override
	public String toString() {
		return "MPosEMVProcessResult[pan=" + pan + ", panSerial=" + panSerial + ", expire=" + expireData + "]";
	}
}
