/*
 * Thin wrapper that forwards the text to MD5Util.getMD5Str and returns its result unchanged.
 */
package com.payment.util;

import com.td.three.mmb.pay.utils.MD5Util;

/**
 * The request signature: MD5 of the text as upper-case hex, the same digest the app signs with
 * (MD5Util).
 */
public class HashUtil {

	public static String hash(String text) {
		return MD5Util.getMD5Str(text);
	}
}
