// Stand-in for the MF mPOS SDK (outside code): the EMV data (TLV) of the trade.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class GetEmvDataResult {
	public CommEnum.COMMRET commResult;
	public byte[] tlvData;
	public String pan;
	public String pansn;
	public String track2;
	public String expiredate;
}
