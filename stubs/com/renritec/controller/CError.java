// Stand-in for the JHL swiper SDK (outside code, the listener-style version): an error the reader reports.
package com.renritec.controller;

public class CError {
	private final int code;

	public CError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
