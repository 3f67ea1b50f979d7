/*
 * Handles the reply of a login request made for LockActivity, with the loading dialog shown from
 * onStart to onFinish. A parsed reply with RSPCOD 000000 stores the session fields in AppContext,
 * the shared preferences and PayConstants, then calls gotoTabMain. Any other code shows RSPMSG. An
 * unparsable body shows a parse error, and an HTTP failure goes to netWorkError.
 */
package com.td.three.mmb.pay.gusturelock;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import java.util.Map;

/**
 * Reply of the gesture login (800011 with FREE_LOGIN_TOKEN): the session is kept as the password
 * login keeps it, then the main screen opens.
 */
class LoginResponseHandler extends AsyncHttpResponseHandler {
	final LockActivity activity;
	final String userName;

	LoginResponseHandler(LockActivity activity, String userName) {
		this.activity = activity;
		this.userName = userName;
	}

	@Override
	public void onStart() {
		activity.showLoadingDialog("登录中...");
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Map<String, Object> data;
		try {
			// Decoded with the platform's default charset; a body that is not well-formed XML ends
			// here with a message and no session state changed.
			data = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
		} catch (Exception e) {
			activity.showMessage("数据解析异常", false);
			return;
		}
		if ("000000".equals(data.get("RSPCOD"))) {
			AppContext context = (AppContext) activity.getApplicationContext();
			// The token slot gets the user name passed to the constructor, not a value from the
			// reply; the reply's TOKEN goes to PayConstants.token below.
			context.setToken(userName);
			context.setUserId(StringUtils.toString(data.get("CUST_NAME")));
			AppContext.sharedPref.putSharePrefString("custname", StringUtils.toString(data.get("CUST_NAME")));
			// Overwrites the stored FREE_LOGIN_TOKEN with the value from this reply.
			AppContext.sharedPref.putSharePrefString("FREE_LOGIN_TOKEN", StringUtils.toString(data.get("FREE_LOGIN_TOKEN")));
			PayConstants.userMobile = userName;
			PayConstants.pinKey = StringUtils.toString(data.get("PINKEY"));
			PayConstants.token = StringUtils.toString(data.get("TOKEN"));
			PayConstants.transportKey = StringUtils.toString(data.get("TRANSPORT_KEY"));
			PayConstants.field1 = StringUtils.toString(data.get("FILED1"));
			PayConstants.terPhoneType = StringUtils.toString(data.get("TER_PHONE_TYPE"));
			PayConstants.custStatus = StringUtils.toString(data.get("CUST_STATUS"));
			activity.gotoTabMain();
		} else {
			activity.showMessage(StringUtils.toString(data.get("RSPMSG")), false);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		activity.netWorkError(statusCode, error);
	}

	@Override
	public void onFinish() {
		activity.dismissLoadingDialog();
	}
}
