// Stand-in for the Landi mPOS SDK (outside code): the reader's identity.
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {
	public String deviceSN;
}
