// Stand-in for the Newland ME3x SDK (outside code): the link to the device was closed (by the user, or failed).
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

public class ConnectionCloseEvent implements DeviceEvent {
	private final boolean success;

	public ConnectionCloseEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailed() {
		return !success;
	}
}
