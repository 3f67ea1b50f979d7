/*
 * A pager adapter over a fixed list of page views, which it adds to and removes from the pager as
 * pages come and go. The last page's enter button is shown and wired each time that page is
 * instantiated. prepareEnter records GUIDE_SHOWN and enter shows the login prompt; both are called
 * from the click listeners.
 */
package com.td.three.mmb.pay.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.List;

/**
 * The guide pages shown at the first start; the last page's button leads to the login screen.
 */
public class ViewPagerAdapter extends PagerAdapter {
	/** Set once the guide has been passed, so later starts go straight to login. */
	public static final String GUIDE_SHOWN = "GUIDE_SHOWN";

	final Activity activity;
	private final List<View> views;

	public ViewPagerAdapter(Activity activity, List<View> views) {
		this.activity = activity;
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is its own key, because instantiateItem returns the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		if (position == views.size() - 1) {
			View enter = view.findViewById(R.id.btn_guide_enter);
			enter.setVisibility(View.VISIBLE);
			enter.setOnClickListener(new PagerClickListener(this));
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The same View objects are reused, so each must leave the container here before it can be
		// added again.
		container.removeView((View) object);
	}

	void prepareEnter() {
		AppContext.sharedPref.putSharePrefBoolean(GUIDE_SHOWN, true);
	}

	void enter() {
		new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("欢迎使用通刷")
				.setContentText("登录后即可收款、提现和管理您的账户").setConfirmText("去登录")
				.setConfirmClickListener(new LoginClickListener(this)).show();
	}
}
