// Stand-in for the MF mPOS SDK (outside code): result of connecting to the reader.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ConnectPosResult {
	public CommEnum.COMMRET commResult;
	public boolean bConnected;
	public String driverVersion;
}
