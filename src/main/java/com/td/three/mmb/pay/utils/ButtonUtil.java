/*
 * Debounces taps across the whole app through one shared timestamp.
 */
package com.td.three.mmb.pay.utils;

/**
 * Ignores a second tap that follows the first too closely.
 */
public class ButtonUtil {
	private static final long MIN_INTERVAL = 800;
	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < MIN_INTERVAL;
		// The timestamp is updated even for a rejected tap, so a steady stream of taps less than
		// 800 ms apart is all rejected.
		lastClickTime = now;
		return fast;
	}
}
