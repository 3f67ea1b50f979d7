/*
 * Base for requests run by RequestHandler. A subclass supplies the URL and body, and the setters
 * hold the HTTP status and reply body for deliver to read back. cancel only sets a flag; code is 0
 * and data null until they are set.
 */
package com.td.three.mmb.pay.net;

/**
 * A request that RequestHandler posts on a worker thread and delivers on its handler's thread.
 */
public abstract class NetRequest {
	private int code;
	private String data;
	private boolean cancelled;

	public abstract String getUrl();

	/** The request body. */
	public abstract String getText();

	/** Called on the handler's thread once the request has been sent. */
	public abstract void deliver();

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
