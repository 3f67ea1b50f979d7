/*
 * encode and decode are not inverses: decode(encode(b)) gives the ASCII bytes of the hex text. For
 * {0x3C} that is the two bytes of "3C", not 0x3C.
 */
package com.payment.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The transport coding of the signed request text (sText), as the app sends it
 * (com.td.three.mmb.pay.net.Base64Encoder): encode writes the bytes as upper-case hex, then Base64.
 * decode undoes the Base64 only and gives the hex text's bytes, which PayParamParser then turns
 * back with its hexDecode.
 */
public class HexCodec {
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	public static String encode(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble first. The masks keep negative bytes from sign-extending, so (byte) 0xA5
			// gives "A5".
			hex.append(HEX_DIGITS.charAt((b & 0xf0) >> 4)).append(HEX_DIGITS.charAt(b & 0x0f));
		}
		return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.US_ASCII));
	}

	public static byte[] decode(String text) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
		// instead of rejecting them.
		return Base64.getMimeDecoder().decode(text);
	}
}
