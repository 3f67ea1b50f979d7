/*
 * DES encryption over byte arrays, plus a string layer that carries the ciphertext as upper-case
 * hex. encryptHex turns the text into bytes, encrypts them and hex-encodes the result; decryptHex
 * reverses this with fromHex, decrypt and a String built from the plain bytes. Text and password
 * go through the platform default charset, so both ends need the same one. Checked failures leave
 * as RuntimeException.
 */
package com.payment.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密
8位密码
 */
public class DesCipher {

	/**
	 * 指定加密算法为DES
	 */
	private static final String ALGORITHM = "DES";

	/**
	 * 加密类
	 *
	 * @param src
	 *            需要加密的字节数组
	 * @param key
	 *            密钥
	 */
	public static byte[] encrypt(byte[] src, byte[] key) throws RuntimeException {
		// The key must be at least eight bytes, since DESKeySpec reads only the first eight; a
		// shorter key fails here.
		try {
			SecureRandom sr = new SecureRandom();
			// 从原始密钥数据创建DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(key);
			// 创建一个密钥工厂,然后用它把DESKeySpec转换成 SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey securekey = keyFactory.generateSecret(dks);
			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// 用密钥初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			// 现在，获取数据并加密
			// 正式执行加密操作
			return cipher.doFinal(src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解密
	 *
	 * @param src
	 *            需要解密的字节数组
	 * @param key
	 *            密钥
	 */
	public static byte[] decrypt(byte[] src, byte[] key) throws RuntimeException {
		try {
			SecureRandom sr = new SecureRandom();
			// 从原始密钥数据创建一个DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(key);
			// 创建一个密钥工厂,然后用它把DESKeySpec对象转换成一个SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey securekey = keyFactory.generateSecret(dks);
			// Cipher对象实际完成解密操作
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// 用密钥初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
			// 现在，获取数据并解密
			// 正式执行解密操作
			return cipher.doFinal(src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final String decryptHex(String data, String password) throws Exception {
		// data must be hex of even length; parseInt accepts either case, and a non-hex character
		// throws NumberFormatException.
		return new String(decrypt(fromHex(data.getBytes()), password.getBytes()));
	}

	public static final String encryptHex(String data, String password) {
		String str = null;
		try {
			// A null data gives null instead of an exception, but a null password still throws.
			str = data != null ? toHex(encrypt(data.getBytes(), password.getBytes())) : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return str;
	}

	/**
	 * Masking with 0xff stops negative bytes from sign-extending, and a single digit gets a
	 * leading zero, so each byte takes exactly two characters: byte -1 gives "FF" and byte 10
	 * gives "0A". A null array gives "".
	 */
	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; buf != null && i < buf.length; i++) {
			final String hex = Integer.toHexString(buf[i] & 0xff);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Each pair of characters becomes one byte: "7F" gives 127, and "FF" gives 255, which the cast
	 * turns into -1. An odd length is rejected before any parsing.
	 */
	private static byte[] fromHex(byte[] encrypted) {
		if (encrypted.length % 2 != 0)
			throw new IllegalArgumentException();

		byte[] raw = new byte[encrypted.length / 2];
		for (int i = 0; i < encrypted.length; i += 2) {
			String hex = new String(encrypted, i, 2);
			int val = Integer.parseInt(hex, 16);
			raw[i / 2] = (byte) val;
		}
		return raw;
	}
}
