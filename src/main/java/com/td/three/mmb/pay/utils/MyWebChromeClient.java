/*
 * Sends every WebView file-chooser request, from the old and the new API alike, to one callback
 * that the hosting screen implements, together with the first accepted MIME type. The screen later
 * answers through the ValueCallback it receives, with a Uri or null.
 */
package com.td.three.mmb.pay.utils;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes a page's file-upload request (an input of type file) to the hosting screen, which lets
 * the user choose the picture.
 */
public class MyWebChromeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}

	private final OpenFileChooserCallBack callBack;

	public MyWebChromeClient(OpenFileChooserCallBack callBack) {
		this.callBack = callBack;
	}

	/** Older WebViews call this (hidden API). */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		callBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		callBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	/** Newer WebViews: the chosen Uri is handed back as a one-element array, none as null. */
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// Only the first accept type is forwarded; missing params or an empty list become "".
		String[] types = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
		String acceptType = types != null && types.length > 0 ? types[0] : "";
		// Wraps the array callback in a single-Uri callback, so the screen handles both API paths
		// the same way.
		callBack.openFileChooserCallBack(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, acceptType);
		// Returning true tells the WebView that the chooser is handled here, so the screen must
		// answer the callback, with null when the user cancels.
		return true;
	}
}
