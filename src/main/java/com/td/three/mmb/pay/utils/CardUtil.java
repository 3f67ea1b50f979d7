package com.td.three.mmb.pay.utils;

/**
 * Bank card numbers as they are shown.
 */
public class CardUtil {

	/** The card number with all but its first six and last four digits masked. */
	public static String getCardNo(String cardNo) {
		String no = StringUtils.getStrWithoutBlank(cardNo);
		if (no.length() <= 10) {
			return no;
		}
		StringBuilder sb = new StringBuilder(no.substring(0, 6));
		for (int i = 6; i < no.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(no.substring(no.length() - 4)).toString();
	}
}
