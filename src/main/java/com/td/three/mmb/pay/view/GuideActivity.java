/*
 * On a start where GUIDE_SHOWN is already set, opens the login or gesture lock screen and finishes
 * before any layout is built; otherwise it shows the guide pager. Each PAGES entry inflates one
 * guide_page with its text, and ViewPagerAdapter receives the views in that order.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.td.three.mmb.pay.adapter.ViewPagerAdapter;
import com.td.three.mmb.pay.gusturelock.LockActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.StringUtils;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the guide pages at the first start, the login screen after that (the gesture
 * login when the gesture lock is on).
 */
public class GuideActivity extends Activity {
	/**
	 * Three texts give three pages; adding a text adds a page.
	 */
	private static final String[] PAGES = { "刷卡收款，安全便捷", "余额提现，快速到账", "扫码支付，轻松收款" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppContext.sharedPref.getSharePrefBoolean(ViewPagerAdapter.GUIDE_SHOWN, false)) {
			Intent intent = new Intent(this, LoginActivity.class);
			// with the gesture lock on and a login token kept, the user logs in with the pattern
			if (AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false)
					&& !StringUtils.isEmpty(AppContext.sharedPref.getSharePrefString("FREE_LOGIN_TOKEN"))) {
				// Written before startActivity, so the value is already stored when the lock
				// screen starts.
				AppContext.sharedPref.putSharePrefInteger("GUSTURE_TYPE", 3);
				intent.setClass(this, LockActivity.class);
			}
			startActivity(intent);
			finish();
			// Without this return the guide layout would also be built on a screen that is
			// finishing.
			return;
		}
		setContentView(R.layout.guide);
		List<View> views = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (String text : PAGES) {
			View page = inflater.inflate(R.layout.guide_page, null);
			((TextView) page.findViewById(R.id.tv_guide_text)).setText(text);
			views.add(page);
		}
		((ViewPager) findViewById(R.id.guide_pager)).setAdapter(new ViewPagerAdapter(this, views));
	}
}
