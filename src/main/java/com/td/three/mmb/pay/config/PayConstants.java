package com.td.three.mmb.pay.config;

/**
 * Values shared by the screens for the logged-in session (set at login and by the screens that
 * read them from the server).
 */
public class PayConstants {
	public static boolean hasNewVersion = false;
	public static String pinKey;
	public static String userMobile;
	public static String token;
	public static String transportKey;
	public static String field1;
	public static String terPhoneType;
	public static String custStatus;
	public static String locationInfo;
	public static String locationExtra;
	public static String terminalSn;
	public static int realNameAuthStatus;
	/** Balances from 800013: withdrawable cash, total, settled and unsettled amounts, T+0 and T+1 parts. */
	public static String cash;
	public static String balance;
	public static String clearAmount;
	public static String noClearAmount;
	public static String t0Amount;
	public static String t1Amount;
	/** "1" shows the cardholder's signature on a successful card payment's detail. */
	public static String SHOW_SIGN_PIC;
	public static String MERCHANT_NO;
}
