/*
 * Formats the current moment as the request's date and time strings; each call makes a new
 * SimpleDateFormat, so no instance of that non-thread-safe class is shared.
 */
package com.td.three.mmb.pay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The request's date (yyyyMMdd) and time (HHmmss).
 */
public class CalendarUtil {

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat("HHmmss", Locale.CHINA).format(new Date());
	}
}
