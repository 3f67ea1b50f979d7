/*
 * Handles the cancel request's reply: it closes the progress dialog either way, then shows the
 * server's message, or shows a network-error toast when the request fails.
 */
package com.td.three.mmb.pay.xyfj;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Reply of payCancel.xml: says whether the order was cancelled.
 */
class CancelOrderCallback extends AsyncHttpResponseHandler {
	final XYFJActivity activity;

	CancelOrderCallback(XYFJActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Cancelled before parsing so the dialog closes even when the body cannot be read.
		activity.progressDialog.cancel();
		// A body that does not parse, or a reply without RSPMSG, ends in the catch and shows
		// nothing.
		try {
			Map<String, Object> map = XmlResponseParser.documentToMap(DocumentHelper.parseText(new String(responseBody)));
			activity.showMessage("提示", map.get("RSPMSG").toString(), SweetAlertDialog.ERROR_TYPE, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		activity.progressDialog.cancel();
		T.showCustomeShort(activity.activity, "网络错误");
	}
}
