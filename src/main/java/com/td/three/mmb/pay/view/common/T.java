/*
 * Static toast helpers. The ss and sl forms without a context use the application context from
 * AppContext.getInstance(), so they work where no activity is at hand; the others show on the
 * given context.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.td.three.mmb.pay.net.AppContext;

/**
 * Toast helpers.
 */
public class T {

	public static void ss(String msg) {
		ss(AppContext.getInstance(), msg);
	}

	public static void ss(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void sl(String msg) {
		Toast.makeText(AppContext.getInstance(), msg, Toast.LENGTH_LONG).show();
	}

	public static Toast makeToast(Context context, String msg, int duration) {
		return Toast.makeText(context, msg, duration);
	}

	public static void showCustomeShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showCustomeLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/** Shown for about the given time: Android offers a short and a long toast. */
	public static void showCustomeOk(Context context, String msg, int millis) {
		// Any time over 2000 ms picks the long toast and anything else the short one, so 2000
		// gives short and 2001 gives long.
		Toast.makeText(context, msg, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showInCenterShort(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// CENTER with zero offsets moves the toast from its default bottom position to mid-screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
