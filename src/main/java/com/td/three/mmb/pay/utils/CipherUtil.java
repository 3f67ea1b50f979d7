/*
 * Turns a password into its MD5Util digest, so the same password always gives the same
 * 32-character upper-case hex string.
 */
package com.td.three.mmb.pay.utils;

/**
 * Turns a password into the form the server stores (its digest) before it is DES-wrapped for
 * sending.
 */
public class CipherUtil {

	public static String encrypt(String password) {
		return MD5Util.getMD5Str(password);
	}
}
