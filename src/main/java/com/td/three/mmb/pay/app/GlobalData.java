package com.td.three.mmb.pay.app;

/**
 * Merchant state kept for the session and read by the store screens: the real-name status
 * (authState: 0 not verified, 1 under review, 2 approved, 3 refused), the bound terminal, the
 * store certification state, and whether merchant data may be edited (editSwitch "1" turns the
 * check on, editPermission 1 allows it).
 */
public class GlobalData {
	public static int authState;
	public static int editPermission;
	public static String editSwitch;
	public static String terminalNo;
	public static int merchantCertState;
}
