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
		return str == null || str.trim().length() == 0;
	}

	/** The text with its blanks (card numbers are shown in groups) removed. */
	public static String getStrWithoutBlank(String str) {
		return str == null ? "" : str.replace(" ", "");
	}

	/** The text with all but its first front and last back characters replaced by '*'. */
	public static String hideString(String str, int front, int back) {
		if (str == null || str.length() <= front + back) {
			return str == null ? "" : str;
		}
		StringBuilder sb = new StringBuilder(str.substring(0, front));
		for (int i = front; i < str.length() - back; i++) {
			sb.append('*');
		}
		return sb.append(str.substring(str.length() - back)).toString();
	}
}
