// Stand-in for the Newland ME3x SDK (outside code): parameters of a device link.
package com.newland.mtype.conn;

public interface DeviceConnParams {
	String getConnectType();
}
