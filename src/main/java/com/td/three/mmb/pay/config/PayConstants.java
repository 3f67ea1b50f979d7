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
	/** Bound terminal (TER_NO of 800245) and its device and line types (FILED1, TER_PHONE_TYPE). */
	public static String terminalNo;
	public static String terminalType = "";
	public static String terminalPhoneType = "";
	/** QR payment: "FKMTOSCANPAY" once the capture screen has read a code; the amount typed; scan channels. */
	public static String jumpFlag = "";
	/** The bound reader found by 800245 (name, Bluetooth address, line); set while connecting to it. */
	public static com.landicorp.robert.comm.api.DeviceInfo deviceInfo;
	public static boolean connecting;
	public static String orderAmount;
	public static String alipayCode;
	public static String wechatCode;
}
