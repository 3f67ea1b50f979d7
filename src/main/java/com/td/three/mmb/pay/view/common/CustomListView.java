/*
 * Adds a fixed text header and footer in the constructor, each marked not selectable. The two
 * flags record whether refresh and load-more are switched on, and setting them shows or hides the
 * matching row.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's list with a pull-to-refresh header row (row 0, so callers subtract one from the
 * clicked position) and a "load more" footer, each of which a screen can switch off.
 */
public class CustomListView extends ListView {
	private final TextView header;
	private final TextView footer;
	private boolean canRefresh = true;
	private boolean canLoadMore = true;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		// Hiding this row through setCanRefresh(false) does not remove it, so adapter rows still
		// start at position 1.
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("加载更多");
		addFooterView(footer, null, false);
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
		// Unlike setCanLoadMore(false), this hides the footer but leaves canLoadMore as it was.
		footer.setVisibility(View.GONE);
	}
}
