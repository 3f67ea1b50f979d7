/*
 * Declares a callback taking a response body string and an int status.
 */
package com.td.three.mmb.pay.net;

public interface ResponseCallback2 {
	public void onResponse(String entity, int status);
}
