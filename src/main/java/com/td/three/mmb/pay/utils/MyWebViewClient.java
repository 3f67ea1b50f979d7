package com.td.three.mmb.pay.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links inside the WebView; other schemes (tel:, mailto:, app links) go to the app that
 * handles them.
 */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
			view.loadUrl(url);
			return true;
		}
		try {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// When no app handles the scheme, the link is dropped; returning true still stops the
			// WebView from trying to load it.
			e.printStackTrace();
		}
		return true;
	}
}
