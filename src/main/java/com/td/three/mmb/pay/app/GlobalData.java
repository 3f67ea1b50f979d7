/*
 * Static session fields with no initial values: editSwitch starts as null and both ints start at
 * 0.
 */
package com.td.three.mmb.pay.app;

/**
 * Merchant state kept for the session and read by the store screens: the store certification
 * state, and whether merchant data may be edited (editSwitch "1" turns the check on,
 * editPermission 1 allows it).
 */
public class GlobalData {
	public static int editPermission;
	public static String editSwitch;
	public static int merchantCertState;
}
