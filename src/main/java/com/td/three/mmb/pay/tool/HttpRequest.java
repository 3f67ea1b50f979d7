/*
 * Builds a POST body from the parameters and delivers the reply to one of two callbacks. The
 * constructor signs a copy of the parameters into the single "sText" field. On deliver, a CallBack
 * gets the raw body. A ResponseCallback gets the XML reply parsed into a map, or a failure
 * carrying the HTTP code.
 */
package com.td.three.mmb.pay.tool;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.NetRequest;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.CallBack;

import org.apache.http.HttpStatus;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed request (the sText form of ApiClient) whose XML reply reaches the callback as a map.
 */
public class HttpRequest extends NetRequest {
	private final String url;
	private final String text;
	/**
	 * Exactly one of the two callbacks is non-null, depending on which constructor was used.
	 */
	private final ResponseCallback callback;
	private final CallBack bodyCallback;

	public HttpRequest(String url, Map<String, Object> params, ResponseCallback callback) {
		this.url = url;
		// The parameters are copied before signing, so the caller's map is not handed to the
		// signer.
		this.text = "sText=" + ApiClient.buildSignedQuery(new HashMap<String, Object>(params));
		this.callback = callback;
		this.bodyCallback = null;
	}

	/** A request whose reply body reaches the callback as it is, or null when none arrived. */
	public HttpRequest(String url, HashMap<String, Object> params, CallBack callback) {
		this.url = url;
		this.text = "sText=" + ApiClient.buildSignedQuery(new HashMap<String, Object>(params));
		this.callback = null;
		this.bodyCallback = callback;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void deliver() {
		// A body callback skips XML parsing entirely and receives the body only when the code is
		// 200.
		if (bodyCallback != null) {
			bodyCallback.onSuccess(getCode() == HttpStatus.SC_OK ? getData() : null);
			return;
		}
		Map<String, Object> data = null;
		// Parsing is attempted only for a 200 reply that has a body.
		if (getCode() == HttpStatus.SC_OK && getData() != null) {
			try {
				data = XmlResponseParser.parse(DocumentHelper.parseText(getData()));
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		// Gets onFailure, with the code, for a non-200 reply, a missing body, a parse error or a
		// null parse result.
		if (data != null) {
			callback.onSuccess(data, getCode());
		} else {
			callback.onFailure(getCode());
		}
	}
}
