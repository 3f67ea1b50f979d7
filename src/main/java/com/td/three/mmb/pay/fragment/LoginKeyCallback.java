/*
 * Handles the reply to a login-key request. The XML body is parsed into a map, and only a response
 * code of 000000 copies LOGINKEY into the shared PayConstants.userKey. Any other reply, a parse
 * error or a network failure leaves the previous key in place.
 */
package com.td.three.mmb.pay.fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import java.util.Map;

/**
 * Keeps the user's login key (loginkey) that the bank card screens send.
 */
class LoginKeyCallback extends AsyncHttpResponseHandler {
	final MainFragment fragment;

	LoginKeyCallback(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
			if ("000000".equals(map.get("RSPCOD"))) {
				PayConstants.userKey = StringUtils.toString(map.get("LOGINKEY"));
			}
		} catch (Exception e) {
			// Malformed XML or a parser error ends here and is only logged.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
}
