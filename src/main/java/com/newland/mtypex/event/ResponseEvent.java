/*
 * Wraps a Response as a process event, so listener-based invokes get both the state and the
 * response.
 */
package com.newland.mtypex.event;

import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtypex.command.Response;
import com.newland.mtypex.command.ResultStatus;

/**
 * Delivers a command's response to an asynchronous caller.
 */
public class ResponseEvent extends AbstractProcessDeviceEvent {
	private final Response response;

	public ResponseEvent(Response response) {
		// SUCCESS and USER_CANCELED map to the states of the same name; any other status,
		// including null, becomes FAILED. A null response throws NullPointerException here.
		super(response.getResultStatus() == ResultStatus.SUCCESS ? ProcessState.SUCCESS
				: response.getResultStatus() == ResultStatus.USER_CANCELED ? ProcessState.USER_CANCELED
						: ProcessState.FAILED, response.getException());
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}
}
