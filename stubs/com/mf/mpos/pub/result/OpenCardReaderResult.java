// Stand-in for the MF mPOS SDK (outside code): which card the reader found.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class OpenCardReaderResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.SWIPECARDTYPE cardType;
}
