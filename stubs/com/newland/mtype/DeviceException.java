// Stand-in for the Newland ME3x SDK (outside code): a checked device failure with its code.
package com.newland.mtype;

public class DeviceException extends Exception {
	private final int code;

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
