/*
 * Hands DES encryption to HexDesCipher and returns the bytes of its hex result, so callers get
 * ASCII hex characters, not raw cipher bytes.
 */
package com.td.three.mmb.pay.utils;

import com.payment.util.HexDesCipher;

/**
 * DES with an 8-character key, the cipher text as upper-case hex (what the server's
 * HexDesCipher.decryptHex reads).
 */
public class DESCryptUtils {

	public static byte[] encrypt(String data, String key) {
		return HexDesCipher.encryptHex(data, key).getBytes();
	}
}
