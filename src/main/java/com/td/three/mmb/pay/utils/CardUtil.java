/*
 * Trims the card number and masks it through StringUtils.hideString; null gives "", and a number
 * of 10 characters or fewer comes back unmasked.
 */
package com.td.three.mmb.pay.utils;

/** Bank card numbers as shown to the user. */
public class CardUtil {

	/** The card number with all but its first 6 and last 4 digits masked. */
	public static String getCardNo(String cardNo) {
		if (cardNo == null) return "";
		return StringUtils.hideString(cardNo.trim(), 6, 4);
	}
}
