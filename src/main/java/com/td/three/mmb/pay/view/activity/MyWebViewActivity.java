/*
 * Reads title, url, flag and action from the launching intent and sets up the title bar. It then
 * configures a WebView with JavaScript, DOM storage, file access and zoom, and loads the url. Both
 * the title bar's back button and the hardware back key go through goBack, so history inside the
 * page is walked before the screen closes.
 */
package com.td.three.mmb.pay.view.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.td.three.mmb.pay.utils.MyWebViewClient;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

/**
 * A web page in the app: extra "url" (a link from the home page or a banner), or, without a url,
 * the page that "action" names (8: the help centre, a local page). "title" names the screen;
 * "flag" "1" marks an outside page, which gets a "关闭" button beside the back button.
 */
public class MyWebViewActivity extends BaseActivity {
	public static final int ACTION_HELP = 8;
	static final String HELP_PAGE = "file:///android_asset/www/help.html";

	WebView webView;
	private CommonTitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		String flag = getIntent().getStringExtra("flag");
		int action = getIntent().getIntExtra("action", 0);

		webView = (WebView) findViewById(R.id.webview_service);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
		titleBar.showTitleBar();
		// Passing false clears the bar's own finish listener, so the listener set just below,
		// which walks page history first, is the only one on the back button.
		titleBar.setCanClickDestory(this, false);
		findViewById(R.id.common_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		if (title != null) {
			titleBar.setActName(title);
		}
		if ("1".equals(flag)) {
			titleBar.setTvMoreName("关闭");
			titleBar.setTvMoreDrawable(null);
			titleBar.setTvMoreListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			titleBar.showTvMore();
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new MyWebViewClient());

		// An explicit url always wins; the help page is used only when no url came in and action
		// is 8.
		if (url == null && action == ACTION_HELP) {
			url = HELP_PAGE;
		}
		// With neither a url nor the help action there is nothing to load, so the screen closes at
		// once instead of staying blank.
		if (url == null) {
			finish();
			return;
		}
		webView.loadUrl(url);
	}

	/** Back goes to the previous page while there is one, then closes the screen. */
	final void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the key keeps the default back handling from closing the screen while the page
		// still has history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
