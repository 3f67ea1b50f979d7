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
	/** Real-name check state of the user (2: passed). */
	public static int realNameAuthState;
	/** Terminal number of the bound card reader, empty when none is bound. */
	public static String boundTerminalNo;
	/** Bind-card screens: reader type and line of the terminal (FILED1), ROOT of 800245, reader name. */
	public static String readerType;
	public static String terminalField1;
	public static String root;
	public static String deviceName;
	/** Bind-card screens: picture upload state, real-name and review flags, the ID number bound. */
	public static String uploadStatus;
	public static String realNameAuthFlag;
	public static String authMode;
	public static int bindCardFlag;
	public static String idCardNo;
}
