/*
 * Gives NativeWebViewActivity's WebView its navigation and error handling: every link is loaded
 * into the same view, and a page load error shows the error's description as a short message.
 */
package com.td.three.mmb.pay.microcredit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.td.three.mmb.pay.view.common.T;

/** Keeps the loan page's links inside the screen's WebView and tells of pages that fail. */
class NativeWebViewClient extends WebViewClient {
	final NativeWebViewActivity activity;

	NativeWebViewClient(NativeWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// Returning true tells the WebView that this method has handled the load itself.
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		T.showCustomeShort(activity, description);
	}
}
