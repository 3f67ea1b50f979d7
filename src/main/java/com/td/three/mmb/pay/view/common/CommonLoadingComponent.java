package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A "loading" block (spinner and text) that a screen shows while its content loads. */
public class CommonLoadingComponent extends LinearLayout {

	public CommonLoadingComponent(Context context) {
		this(context, null);
	}

	public CommonLoadingComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		addView(text);
	}
}
