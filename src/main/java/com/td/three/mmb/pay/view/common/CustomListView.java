package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-to-refresh header (always row 0, so item positions start at 1) and a
 * "load more" footer; both can be switched off.
 */
public class CustomListView extends ListView {
	private final TextView header;
	private final TextView footer;
	private boolean canRefresh = true;
	private boolean canLoadMore = true;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = row(context, "下拉刷新");
		footer = row(context, "加载更多");
		LinearLayout headerBox = new LinearLayout(context);
		headerBox.addView(header);
		LinearLayout footerBox = new LinearLayout(context);
		footerBox.addView(footer);
		addHeaderView(headerBox, null, false);
		addFooterView(footerBox, null, false);
	}

	private static TextView row(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 16, 0, 16);
		return tv;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
		header.setVisibility(canRefresh ? View.VISIBLE : View.GONE);
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		footer.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
	}

	public void hideFooterView() {
		footer.setVisibility(View.GONE);
	}
}
