/*
 * Shows a page's JavaScript alert as a native dialog that cannot be cancelled, titled "警告"
 * (warning), whose "确定" (OK) button confirms the result. Returning true tells the WebView the
 * alert is handled here, so the page stays blocked until that confirm.
 */
package com.td.three.mmb.pay.microcredit;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class JsAlertChromeClient extends WebChromeClient {
	final NativeWebViewActivity activity;

	JsAlertChromeClient(NativeWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {


		new AlertDialog.Builder(activity)
		.setTitle("警告")
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("确定", new JsConfirmListener(this, result))
		.create()
		.show();
		return true;
	}
}
