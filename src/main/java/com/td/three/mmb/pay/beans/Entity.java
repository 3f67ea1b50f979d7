/*
 * Each constant's value equals its name; the home page uses these as keys, so changing a value
 * loses any state saved under the old key.
 */
package com.td.three.mmb.pay.beans;

/**
 * Keys under which the home page keeps the "new" badge state of its tiles.
 */
public class Entity {
	public static final String kk_loan_new_key = "kk_loan_new_key";
	public static final String limitpreference_new_key = "limitpreference_new_key";
	public static final String weloan_new_key = "weloan_new_key";
	public static final String wanka_new_key = "wanka_new_key";
	public static final String qrcodePay_new_key = "qrcodePay_new_key";
}
