/*
 * Called once by HttpRequest.deliver: onSuccess with the parsed reply map and HTTP status,
 * otherwise onFailure with the status alone.
 */
package com.td.three.mmb.pay.tool;

import java.util.Map;

/**
 * Result of an HttpRequest: the parsed reply, or the HTTP status of a failed request.
 */
public interface ResponseCallback {
	void onSuccess(Map<String, Object> data, int status);

	void onFailure(int status);
}
