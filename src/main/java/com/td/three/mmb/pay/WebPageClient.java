/*
 * Hides the activity's WebView while a page loads and shows it once loading finishes. On a load
 * failure it shows the error description as a toast. It holds the MyWebView to reach its webView
 * and context fields, which are set before initWebView installs this client.
 */
package com.td.three.mmb.pay;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.td.three.mmb.pay.view.common.T;

class WebPageClient extends WebViewClient{
	final MyWebView activity;
	WebPageClient(MyWebView activity){
		this.activity = activity;
	}
	@Override 
	public void onPageStarted(WebView view, String url,Bitmap favicon) { 
		super.onPageStarted(view, url, favicon);
		System.out.println("start....." + url);
		// GONE also frees the view's layout space until onPageFinished makes it VISIBLE again.
		activity.webView.setVisibility(View.GONE);
		System.out.println("show...loading...");
	}
	
	@Override  
    public void onPageFinished(WebView view, String url) {  
        super.onPageFinished(view, url);
        System.out.println("finish...." + url);
        activity.webView.setVisibility(View.VISIBLE);
        System.out.println("hide...loding....");
    }  

	@Override
    public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		T.showCustomeShort(activity.context, description);
		System.out.println("errorCode==" + errorCode);
		System.out.println("description=" + description);

    }


}
