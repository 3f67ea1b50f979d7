/*
 * Converts between bytes, hex text and packed BCD, and joins or cuts arrays. string2bcd reuses the
 * hex decoder because BCD digit pairs are also valid hex, and the two-name methods are aliases.
 */
package com.td.three.mmb.pay.utils;

/**
 * Byte arrays for the card readers: hex text, BCD, joining and slicing.
 */
public class ByteArrayUtils {
	private static final String HEX = "0123456789ABCDEF";

	/** Upper-case hex of the bytes. */
	public static String byteArray2HexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The masks remove sign extension: for byte -1 the shift gives -1, and & 0x0f turns
			// that into index 15, which is 'F'.
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	public static String bytesToHexString(byte[] data) {
		return byteArray2HexString(data);
	}

	/** The bytes of a hex text (either case); an odd last digit is ignored. */
	public static byte[] hexString2ByteArray(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// A non-hex pair makes Integer.parseInt throw NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	public static byte[] hexStringToBytes(String hex) {
		return hexString2ByteArray(hex);
	}

	/** Packed BCD of a digit text, two digits a byte; an odd length is padded with a leading 0. */
	public static byte[] string2bcd(String digits) {
		// For example, "123" becomes "0123" and then the bytes 0x01 0x23.
		return hexString2ByteArray(digits.length() % 2 == 0 ? digits : "0" + digits);
	}

	public static byte[] byteMerger(byte[] first, byte[] second) {
		byte[] out = new byte[first.length + second.length];
		System.arraycopy(first, 0, out, 0, first.length);
		System.arraycopy(second, 0, out, first.length, second.length);
		return out;
	}

	/** length bytes from offset begin. */
	public static byte[] subBytes(byte[] src, int begin, int length) {
		byte[] out = new byte[length];
		// Throws when begin+length runs past the end of src.
		System.arraycopy(src, begin, out, 0, length);
		return out;
	}
}
