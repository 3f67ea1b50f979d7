// Stand-in for the MF mPOS SDK (outside code): the reader's identity.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult {
	public CommEnum.COMMRET commResult;
	public String sn;
}
