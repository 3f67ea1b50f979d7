// Stand-in for the Landi mPOS reader SDK (outside code): the reader's serial number and firmware
// version, as its newer getDeviceInfo call gives them.
package com.landicorp.android.mpos.reader;

public class DeviceInfoData {
	private final String sn;
	private final String verId;

	public DeviceInfoData(String sn, String verId) {
		this.sn = sn;
		this.verId = verId;
	}

	public String getSn() {
		return sn;
	}

	public String getVerId() {
		return verId;
	}
}
