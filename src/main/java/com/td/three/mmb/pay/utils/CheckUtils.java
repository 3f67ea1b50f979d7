/*
 * Checks a mobile number with a regex; matches must cover the whole string, so extra characters or
 * spaces fail.
 */
package com.td.three.mmb.pay.utils;

/**
 * Input checks.
 */
public class CheckUtils {

	/** An 11-digit mainland mobile number (1, then 3-9, then nine digits). */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
