/*
 * Checked exception for a link failure: the code is set at construction or through setCode, and
 * the sub-code stays 0 unless setSubCode is called.
 */
package com.landicorp.download;

/**
 * A link failure with its code and sub-code.
 */
class DeviceError extends Exception {
	private int code;
	private int subCode;

	DeviceError(int code, String message) {
		super(message);
		this.code = code;
	}

	void setCode(int code) {
		this.code = code;
	}

	void setSubCode(int subCode) {
		this.subCode = subCode;
	}

	int getCode() {
		return code;
	}

	int getSubCode() {
		return subCode;
	}
}
