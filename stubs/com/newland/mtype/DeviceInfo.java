// Stand-in for the Newland ME3x SDK (outside code): the identity of a device.
package com.newland.mtype;

public class DeviceInfo {
	private final String csn;
	private final String sn;

	public DeviceInfo(String csn, String sn) {
		this.csn = csn;
		this.sn = sn;
	}

	public String getCSN() {
		return csn;
	}

	public String getSN() {
		return sn;
	}
}
