// Stand-in for the Newland ME3x SDK (outside code): the outcome of a device process (success, cancel, failure).
package com.newland.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {
	public enum ProcessState { SUCCESS, USER_CANCELED, FAILED }

	private final ProcessState state;
	private final Throwable exception;

	protected AbstractProcessDeviceEvent(ProcessState state, Throwable exception) {
		this.state = state;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return state == ProcessState.SUCCESS;
	}

	public boolean isUserCanceled() {
		return state == ProcessState.USER_CANCELED;
	}

	public boolean isFailed() {
		return state == ProcessState.FAILED;
	}

	public Throwable getException() {
		return exception;
	}
}
