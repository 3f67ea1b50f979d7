/*
 * Reads the handset's identity: the telephony device id, plus the Build release and model. Only
 * the device id lookup can fail, and a failure or a missing id gives "".
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The handset's identity as the server records it.
 */
public class PhoneInfo {

	/** The device id, or "" where the system does not give it to the app. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getSystemVersion() {
		// This is the user-visible release string, not the API level.
		return Build.VERSION.RELEASE;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}
}
