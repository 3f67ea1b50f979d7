/*
 * DES helpers over raw bytes keyed by a string. Both methods turn the key string's bytes into a
 * DES key the same way and use the provider's default mode and padding for "DES", so a round trip
 * needs the same key string on both sides.
 */
package com.payment.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesBytesCipher {

	/**
	 * Returns null instead of throwing when anything fails, including a key shorter than eight
	 * bytes. DESKeySpec uses only the first eight key bytes, so keys that share them encrypt
	 * alike.
	 */
	public static byte[] encrypt(byte[] data, String key) {
		byte[] bt = null;
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			bt = cipher.doFinal(data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bt;
	}

	/**
	 * Unlike encrypt, every failure here propagates to the caller instead of becoming a null
	 * result.
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		SecureRandom sr = new SecureRandom();
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
		return cipher.doFinal(data);
	}
}
