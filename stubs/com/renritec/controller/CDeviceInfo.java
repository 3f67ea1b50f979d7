// Stand-in for the JHL swiper SDK (outside code, the listener-style version): the reader's information reply.
package com.renritec.controller;

import java.util.Map;

public class CDeviceInfo {
	private final Map<String, String> data;

	public CDeviceInfo(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
