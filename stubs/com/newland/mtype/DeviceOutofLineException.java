// Stand-in for the Newland ME3x SDK (outside code): the device is no longer connected.
package com.newland.mtype;

public class DeviceOutofLineException extends DeviceRTException {
	public DeviceOutofLineException(String message) {
		super(-2, message);
	}
}
