/*
 * Inflates its own layout into itself and keeps the back, name and more views, so each setter
 * writes straight into them. setActName and setCanClickDestory return the bar so calls can be
 * chained. The more view keeps the visibility its layout gives it until showTvMore is called.
 */
package com.td.three.mmb.pay.view.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * The screens' title bar: a back button, the screen's name and an optional "more" action.
 */
public class CommonTitleBar extends LinearLayout {
	private final TextView tvName;
	private final TextView tvMore;
	private final View back;

	public CommonTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
		back = findViewById(R.id.common_title_back);
		tvName = (TextView) findViewById(R.id.common_title_name);
		tvMore = (TextView) findViewById(R.id.common_title_more);
	}

	public CommonTitleBar setActName(String name) {
		tvName.setText(name);
		return this;
	}

	/** With canDestroy the back button closes the activity. */
	public CommonTitleBar setCanClickDestory(final Activity activity, boolean canDestroy) {
		if (canDestroy) {
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		} else {
			// Clearing the listener leaves the back button doing nothing until the caller sets its
			// own, as MyWebViewActivity does.
			back.setOnClickListener(null);
		}
		return this;
	}

	public void showTitleBar() {
		setVisibility(VISIBLE);
	}

	public TextView showTvMore() {
		tvMore.setVisibility(VISIBLE);
		return tvMore;
	}

	public void setTvMoreName(String name) {
		tvMore.setText(name);
	}

	public void setTvMoreDrawable(Drawable drawable) {
		// Passing null removes the right-hand drawable, leaving only the text.
		tvMore.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public void setTvMoreListener(OnClickListener listener) {
		tvMore.setOnClickListener(listener);
	}

	public TextView getTv_more() {
		return tvMore;
	}
}
