/*
 * A centred TextView whose loading and error states both just replace its text, so whichever was
 * called last decides what is shown.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A line that tells the state of a page's loading ("加载中...", or the error). */
public class CommonLoadingComponent extends TextView {

	public CommonLoadingComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setIsLoading(String text) {
		setText(text);
	}

	public void setLoadError(String text) {
		setText(text);
	}
}
