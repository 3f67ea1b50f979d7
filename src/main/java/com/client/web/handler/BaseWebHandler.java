/*
 * Template base for WebHandler in which each public interface method only delegates to a matching
 * protected abstract hook. Subclasses supply the four hooks, and callers go through the interface,
 * which passes the Context, message, JSON or WebView on unchanged.
 */
package com.client.web.handler;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BaseWebHandler implements WebHandler {

	@Override
	public void destroyWebView(Context mContext, WebView webView) {
		onDestroyWebView(mContext, webView);
	}

	protected abstract void onDestroyWebView(Context mContext, WebView webView);

	@Override
	public void showMessage(Context mContext, String message) {
		onShowMessage(mContext, message);
	}

	protected abstract void onShowMessage(Context mContext, String message);

	@Override
	public void saveBankCard(Context mContext, JSONObject jso) {
		onSaveBankCard(mContext, jso);
	}

	protected abstract void onSaveBankCard(Context mContext, JSONObject jso);

	@Override
	public void dismiss() {
		onDismiss();
	}

	protected abstract void onDismiss();
}
