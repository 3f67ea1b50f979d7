// Stand-in for the Newland ME3x SDK (outside code): an unchecked device failure with its code.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
	private final int code;

	public DeviceRTException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DeviceRTException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
