// Stand-in for the MF mPOS SDK (outside code): tracks read from a magnetic card.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadMagcardResult {
	public CommEnum.COMMRET commResult;
	public String sPan;
	public String sTrack2;
	public String sTrack3;
	public String sExpData;

	public String getCardNo() { return sPan; }
	public String getCardTrack2Data() { return sTrack2; }
	public String getCardTrack3Data() { return sTrack3; }
}
