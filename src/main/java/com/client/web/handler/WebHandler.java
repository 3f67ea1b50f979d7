/*
 * Contract for four operations around a WebView: show or dismiss a message, save a bank card JSON
 * object, and destroy the view.
 */
package com.client.web.handler;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public interface WebHandler {
	public void showMessage(Context context, String msg);

	public void dismiss();

	public void destroyWebView(Context context, WebView webView);

	public void saveBankCard(Context context, JSONObject jso);
}
