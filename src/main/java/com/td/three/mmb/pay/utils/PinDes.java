/*
 * Builds an ISO 9564 format 0 PIN block and encrypts it with triple DES in ECB mode under the PIN
 * key after XORing that key with a mask; any exception gives "".
 */
package com.td.three.mmb.pay.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** PIN blocks typed on the phone (BBPos readers without a keypad): ISO 9564 format 0 under the PIN key. */
public class PinDes {

	/**
	 * @param mask   a 32-hex value XORed into the key before use (the app's fixed key variant)
	 * @param pinKey the PIN key (hex, 16 or 32 digits)
	 * @param cardNo the card number, or "" for a block without card number
	 * @param pin    the PIN digits
	 * @return the encrypted block as 16 upper-case hex digits
	 */
	public static String pinResultMak(String mask, String pinKey, String cardNo, String pin) {
		try {
			// The PIN field is a 0 control digit, the length, the digits, then F padding up to 16
			// hex digits, so PIN 1234 gives 041234FFFFFFFFFF.
			String pinField = "0" + pin.length() + pin;
			while (pinField.length() < 16) pinField += "F";
			String panField = "0000";
			if (cardNo != null && cardNo.length() >= 13) {
				// Takes the 12 rightmost card digits, leaving out the last one; a null or shorter
				// card number uses an all-zero field, so the XOR leaves the PIN field as it is.
				panField += cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
			} else {
				panField = "0000000000000000";
			}
			byte[] block = xor(hex(pinField), hex(panField));
			byte[] key = hex(pinKey);
			byte[] m = hex(mask);
			// The mask bytes repeat when the mask is shorter than the key.
			for (int i = 0; i < key.length; i++) key[i] ^= m[i % m.length];
			byte[] k24 = new byte[24];
			// An 8-byte key is repeated three times, which works as single DES; a 16-byte key
			// becomes K1K2K1 for two-key triple DES.
			if (key.length == 8) {
				for (int i = 0; i < 24; i++) k24[i] = key[i % 8];
			} else {
				System.arraycopy(key, 0, k24, 0, 16);
				System.arraycopy(key, 0, k24, 16, 8);
			}
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			return ByteArrayUtils.byteArray2HexString(c.doFinal(block)).toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	private static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}
}
