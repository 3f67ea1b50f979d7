// Stand-in for the Newland ME3x SDK (outside code): the outcome of a PIN entry on the reader.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {
	private final byte[] encrypPin;

	public PinInputEvent(byte[] encrypPin) {
		super(encrypPin != null ? ProcessState.SUCCESS : ProcessState.FAILED, null);
		this.encrypPin = encrypPin;
	}

	public PinInputEvent(ProcessState state, Throwable exception) {
		super(state, exception);
		this.encrypPin = null;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}
}
