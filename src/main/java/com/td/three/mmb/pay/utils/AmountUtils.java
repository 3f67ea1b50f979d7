/*
 * Converts money text between yuan and fen with BigDecimal, so no binary floating-point rounding
 * enters; change12 builds on changeY2F.
 */
package com.td.three.mmb.pay.utils;

import java.math.BigDecimal;

/**
 * Amounts between yuan (as typed, e.g. "12.5") and fen (as the readers and server take them).
 */
public class AmountUtils {

	/** Yuan to fen, digits only: "12.5" gives "1250". */
	public static String changeY2F(String yuan) {
		// Commas are stripped first, so "1,234.5" gives "123450"; a third decimal rounds half up,
		// so "0.125" gives "13".
		return new BigDecimal(yuan.replace(",", "")).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** Fen to yuan with two decimals: "1250" gives "12.50". */
	public static String changeFen2Yuan(Object fen) {
		// setScale(2) has no rounding mode, so the input must be whole fen: "12.5" would throw
		// ArithmeticException.
		return new BigDecimal(String.valueOf(fen)).movePointLeft(2).setScale(2).toPlainString();
	}

	/** Yuan as the 12-digit fen field of a card transaction: "12.5" gives "000000001250". */
	public static String change12(String yuan) {
		return String.format("%012d", Long.parseLong(changeY2F(yuan)));
	}

	/** Yuan with two decimals. */
	public static String format(String yuan) {
		return new BigDecimal(yuan.replace(",", "")).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
