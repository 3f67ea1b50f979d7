/*
 * Checks input with regexes before requests are sent; matches needs the whole string to fit.
 */
package com.td.three.mmb.pay.utils;

/**
 * Input rules checked before a request is sent.
 */
public class ExpresssoinValidateUtil {

	/** A password: 6 to 16 characters of letters and digits, with at least one of each. */
	public static boolean isPassword(String password) {
		return password != null && password.matches("(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]{6,16}");
	}

	/** An amount of at least 1 with at most two decimals. */
	public static boolean isNumberInPositiveWhichHasTwolengthAfterPoint2(String amount) {
		// Leading zeros are refused, so "0.5" and "05" fail while "10.25" passes.
		return amount != null && amount.matches("[1-9][0-9]*(\\.[0-9]{1,2})?");
	}
}
