/*
 * Turns bytes into Base64 of their upper-case hex text, so the output is about 8/3 the input
 * length; e.g. the byte 0x1F becomes "1F" and then "MUY=".
 */
package com.td.three.mmb.pay.net;

import android.util.Base64;

/**
 * Encodes the signed request for the sText field: the bytes as upper-case hex, then Base64 (the
 * server decodes Base64, then hex).
 */
public class Base64Encoder {
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	public static String encode(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask works on the promoted int, so a negative byte still gives two digits in
			// 0..15, high nibble first.
			hex.append(HEX_DIGITS.charAt((b & 0xf0) >> 4)).append(HEX_DIGITS.charAt(b & 0x0f));
		}
		return Base64.encodeToString(hex.toString().getBytes(), Base64.NO_WRAP);
	}
}
