/*
 * Immutable pair of a ResultStatus and an optional Throwable. ResponseEvent maps the status to a
 * process state and passes the Throwable along.
 */
package com.newland.mtypex.command;

/**
 * The device's answer to a command: its status and, when it failed, the cause.
 */
public class Response {
	private final ResultStatus resultStatus;
	private final Throwable exception;

	public Response(ResultStatus resultStatus, Throwable exception) {
		this.resultStatus = resultStatus;
		this.exception = exception;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public Throwable getException() {
		return exception;
	}
}
