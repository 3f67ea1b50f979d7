/*
 * Parses the 800003 reply into a map. On response code 000000 it copies the user's state into the
 * static PayConstants fields that other screens read, and stores UPDATE_TAG in the preferences;
 * any other code changes nothing. A network failure shows MainFragment's error dialog, but only
 * while the fragment is still attached.
 */
package com.td.three.mmb.pay.fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import java.util.Map;

/**
 * The user's state (800003) that the home page's tiles check: bound terminal, verification,
 * customer type, the hub's key-reset switch and whether the bound terminal must be upgraded
 * (UPDATE_TAG, kept in the preferences); a network failure offers to retry.
 */
class UserInfoCallback extends AsyncHttpResponseHandler {
	final MainFragment fragment;

	UserInfoCallback(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
			if ("000000".equals(map.get("RSPCOD"))) {
				PayConstants.terminalNo = StringUtils.toString(map.get("TER_NO"));
				// A non-numeric status throws here after terminalNo is already stored, so the
				// catch below leaves the later fields with their old values.
				PayConstants.authStatus = Integer.parseInt(StringUtils.toString(map.get("USR_STATUS"), "0"));
				PayConstants.custId = StringUtils.toString(map.get("CUST_ID"));
				PayConstants.custType = StringUtils.toString(map.get("USERAUTH_TYPE"));
				PayConstants.creditCardAuthState = StringUtils.toString(map.get("ISCRATM"));
				PayConstants.resetKeyFlag = StringUtils.toString(map.get("RESET_KEY_FLAG"));
				AppContext.sharedPref.putSharePrefString("UPDATE_TAG", StringUtils.toString(map.get("UPDATE_TAG")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// A reply that arrives after the fragment has left its activity is dropped rather than
		// opening a dialog with no host.
		if (fragment.isAdded()) {
			fragment.showNetworkErrorDialog();
		}
	}
}
