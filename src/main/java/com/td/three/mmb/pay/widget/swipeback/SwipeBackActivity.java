/*
 * Closes the screen on a mostly horizontal rightward fling that begins near the left edge, checked
 * on every touch before the views see it.
 */
package com.td.three.mmb.pay.widget.swipeback;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.td.three.mmb.pay.view.BaseActivity;

/**
 * A screen that a swipe to the right, started at its left edge, closes.
 */
public class SwipeBackActivity extends BaseActivity {
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 32 dp in pixels: at density 2 the fling must start left of x 64 and move more than 192
		// pixels to the right.
		final float edge = 32 * getResources().getDisplayMetrics().density;
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && e1.getX() < edge && e2.getX() - e1.getX() > 3 * edge
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports a closing fling, the event stops here and the views never get
		// it.
		return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
