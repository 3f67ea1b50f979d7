/*
 * Builds a red rounded TextView and splices it into the layout beside a target view. The target is
 * taken out of its parent and a FrameLayout takes its place with the same index and layout params.
 * Both the target and the badge then go into that frame. The badge starts hidden, at top right.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count shown in a red circle over a corner of another view (position 1 top left, 2 top right,
 * 3 bottom left, 4 bottom right).
 */
public class BadgeView extends TextView {
	private static final int[] GRAVITY = { Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
			Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };

	/** Wraps the target in a frame that also holds the badge. */
	public BadgeView(Context context, View target) {
		super(context);
		GradientDrawable circle = new GradientDrawable();
		circle.setColor(Color.RED);
		circle.setCornerRadius(100);
		setBackgroundDrawable(circle);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(8, 0, 8, 0);
		setVisibility(GONE);
		// The target must already sit in a parent ViewGroup and have layout params, so it has to
		// be in the layout before the badge is made.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		parent.addView(frame, index, params);
		frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
		frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, GRAVITY[1]));
	}

	public void setBadgePosition(int position) {
		((FrameLayout.LayoutParams) getLayoutParams()).gravity = GRAVITY[Math.max(1, Math.min(4, position)) - 1];
		requestLayout();
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
