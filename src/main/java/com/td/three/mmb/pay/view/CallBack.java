/*
 * One method, so a lambda or anonymous class can implement it.
 */
package com.td.three.mmb.pay.view;

/**
 * Receives the body of a successful reply.
 */
public interface CallBack {
	void onSuccess(String data);
}
