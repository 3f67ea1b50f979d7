// Stand-in for the MF mPOS SDK (outside code): PIN block of a PIN typed on the reader.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class InputPinResult {
	public CommEnum.COMMRET commResult;
	public byte[] pinBlock;
}
