/*
 * Groups unrelated screen helpers: an SMS-button countdown, string storage in the "common"
 * preferences file, and dp-to-pixel conversion.
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Screen helpers.
 */
public class Common {

	/** The "get SMS code" button counts down 60 seconds before it can be pressed again. */
	public static void timing(final Button button) {
		button.setEnabled(false);
		// Ticks every second for 60 seconds; only onFinish re-enables the button, and the timer
		// holds the button until then.
		new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				button.setText(millisUntilFinished / 1000 + "秒后重发");
			}

			@Override
			public void onFinish() {
				button.setText("重新获取");
				button.setEnabled(true);
			}
		}.start();
	}

	/** Text kept under key in the app's store ("{}" when none). */
	public static String getShared(Context context, String key) {
		return context.getSharedPreferences("common", Context.MODE_PRIVATE).getString(key, "{}");
	}

	public static void putShared(Context context, String value, String key) {
		context.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** dp to pixels on this screen. */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
		// plus 0.5 gives 8.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
