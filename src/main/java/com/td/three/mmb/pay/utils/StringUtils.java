/*
 * Null-tolerant string helpers: for null they return "", a default or the input instead of
 * throwing.
 */
package com.td.three.mmb.pay.utils;

/**
 * String helpers for values read from server replies and input fields.
 */
public class StringUtils {

	/** The value's text, or "" for null. */
	public static String toString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The value's text, or def for null. */
	public static String toString(Object obj, String def) {
		return obj == null ? def : obj.toString();
	}

	public static boolean isEmpty(String str) {
		// Text made only of whitespace also counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/** The text with its blanks (card numbers are shown in groups) removed. */
	public static String getStrWithoutBlank(String str) {
		// Only ordinary spaces are removed; tabs and other whitespace stay.
		return str == null ? "" : str.replace(" ", "");
	}

	/** How often sub occurs in str. */
	public static int countStr(String str, String sub) {
		if (str == null || sub == null || sub.length() == 0) return 0;
		int n = 0;
		// Matches do not overlap, because the search resumes after each match, so "aaaa" contains
		// "aa" twice.
		for (int i = str.indexOf(sub); i >= 0; i = str.indexOf(sub, i + sub.length())) n++;
		return n;
	}

	/** The text with all but the first head and last tail characters replaced by '*'. */
	public static String hideString(String str, int head, int tail) {
		// Text no longer than head+tail comes back unmasked: with head 6 and tail 4, a
		// 10-character text is unchanged, while a 16-digit card number keeps 6 digits, then 6
		// stars, then 4 digits.
		if (str == null || str.length() <= head + tail) return str;
		StringBuilder sb = new StringBuilder(str.substring(0, head));
		for (int i = head; i < str.length() - tail; i++) sb.append('*');
		return sb.append(str.substring(str.length() - tail)).toString();
	}

	/** Base64 (no line breaks) of the text's UTF-8 bytes; "" for null. */
	public static String getBASE64(String s) {
		if (s == null) return "";
		try {
			return android.util.Base64.encodeToString(s.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
