/*
 * A plain EditText subclass whose only addition is a shake animation.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

/**
 * An input field that can shake to point the user at it (an empty or wrong entry).
 */
public class EditTextWithClear extends EditText {

	public EditTextWithClear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shakes the field sideways the given number of times in one second. */
	public void shakeAnimation(int counts) {
		// Only x moves; the CycleInterpolator turns the 0 to 10 pixel run into sine cycles, so the
		// field swings up to 10 pixels either side of its place.
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setInterpolator(new CycleInterpolator(counts));
		shake.setDuration(1000);
		startAnimation(shake);
	}
}
