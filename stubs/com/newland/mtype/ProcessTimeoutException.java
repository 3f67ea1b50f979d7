// Stand-in for the Newland ME3x SDK (outside code): a device process ran out of time.
package com.newland.mtype;

public class ProcessTimeoutException extends DeviceRTException {
	public ProcessTimeoutException(String message) {
		super(-3, message);
	}
}
