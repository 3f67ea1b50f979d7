/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16 bytes as 32 upper-case hex digits; a
 * missing algorithm or encoding becomes an IllegalStateException.
 */
package com.td.three.mmb.pay.utils;

import java.security.MessageDigest;

/**
 * MD5 digests as upper-case hex, as the server checks the request signature.
 */
public class MD5Util {

	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
