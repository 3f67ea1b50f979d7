/*
 * Base handler for callers that only want successful replies. The body is read as UTF-8 XML and
 * parsed into a map, and onSuccess(Map) runs only when RSPCOD is 000000. Every other outcome goes
 * through showError, which is silent unless showError was set in the constructor.
 */
package com.td.three.mmb.pay.net;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import java.util.Map;

/**
 * Parses the reply and passes only a successful one (RSPCOD 000000) to onSuccess(Map); with
 * showError the message of any other reply, or of a network failure, is shown as a toast.
 */
public abstract class JsonFilterAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
	private final Context context;
	private final boolean showError;

	public JsonFilterAsyncHttpResponseHandler(Context context, boolean showError) {
		this.context = context;
		this.showError = showError;
	}

	public abstract void onSuccess(Map<String, Object> response);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Map<String, Object> map;
		try {
			map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody, "UTF-8")));
		} catch (Exception e) {
			showError("数据解析异常");
			return;
		}
		if ("000000".equals(map.get("RSPCOD"))) {
			onSuccess(map);
		} else {
			// String.valueOf shows a reply without RSPMSG as the text "null".
			showError(String.valueOf(map.get("RSPMSG")));
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// The status and error are not shown; every network failure gives the same text.
		showError("网络连接错误，请检查网络连接");
	}

	private void showError(String msg) {
		if (showError) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
