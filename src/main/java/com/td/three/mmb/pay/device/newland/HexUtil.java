/*
 * Converts between hex text and bytes and builds an 8-byte PIN block. HexCodec packs ASCII hex
 * digits into bytes and formats bytes as upper-case hex. PinBlockBuilder encodes a PIN field and
 * an account field through packNibbles and XORs them. The outer static methods parse hex of any
 * even length with validation and format whole arrays or inclusive subranges as lower-case hex.
 */
package com.td.three.mmb.pay.device.newland;

public final class HexUtil {

	public static class HexCodec {
		/**
		 * Always reads the first 16 characters as 8 digit pairs: shorter input throws
		 * ArrayIndexOutOfBoundsException, and anything past 16 characters is ignored.
		 */
		public static byte[] hexToBytes8(String hex) {
			byte[] result = new byte[8];
			byte[] bytes = hex.getBytes();
			for (int i = 0; i < 8; i++) {
				byte b1 = bytes[2 * i];
				byte b2 = bytes[2 * i + 1];

				result[i] = HexCodec.packNibbles(b1, b2);
			}
			return result;
		}
		public static String toHexUpper(byte[] data) {
			String temp = "";
			for (int i = 0; i < data.length; i++) {
				// The 0xff mask keeps negative bytes in 0–255, so byte -1 gives "ff", which is
				// upper-cased to "FF".
				String hex = Integer.toHexString(data[i] & 0xff);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				temp = temp + hex.toUpperCase();
			}
			return temp;
		}
		/**
		 * Decodes each ASCII byte as a one-digit hex literal. For example, '3' and 'B' give 0x30
		 * XOR 0x0B = 0x3B. A byte that is not a hex digit makes Byte.decode throw
		 * NumberFormatException. The shifted high digit has its low four bits clear, so the XOR
		 * works as an OR.
		 */
		public static byte packNibbles(byte hi, byte lo) {
			String hiStr = "0x" + new String(new byte[] { hi });
			String loStr = "0x" + new String(new byte[] { lo });
			byte hiByte = (byte) (Byte.decode(hiStr) << 4);
			byte loByte = Byte.decode(loStr);

			return (byte) (hiByte ^ loByte);
		}
		public static void logHex(String attr, byte[] data) {
			for (int i = 0; i < data.length; i++) {
				String strHex = Integer.toHexString(data[i] & 0xff);
				if (strHex.length() == 1) {
					strHex = '0' + strHex;
				}
			}
		}
	}

	public static class PinBlockBuilder {
		private String accountNo;
		private String pin;

		public PinBlockBuilder(String accountNo, String pin) {
			this.accountNo = accountNo;
			this.pin = pin;
		}

		/**
		 * Works from its own arguments, not from the fields set by the constructor. Each output
		 * byte is the PIN field XOR the account field; for example, 0x12 XOR 0x34 = 0x26.
		 */
		public byte[] buildPinBlock(String pin, String accountNo) {
			byte[] encodedPin = encodePin(pin);
			byte[] encodedAccno = encodeAccount(accountNo);

			byte[] xor = new byte[8];
			for (int i = 0; i < xor.length; i++) {
				xor[i] = (byte) (encodedPin[i] ^ encodedAccno[i]);
			}
			HexCodec.logHex("PinBlock：", xor);
			return xor;
		}

		/**
		 * Byte 0 is the fixed value 6, bytes 1–3 pack the first six PIN characters, and bytes 4–7
		 * are 0xFF padding. For example, "123456" gives 06 12 34 56 FF FF FF FF. A PIN shorter
		 * than six characters throws, and characters after the sixth are ignored.
		 */
		private byte[] encodePin(String pin) {
			byte[] pinBytes = pin.getBytes();
			byte[] result = new byte[] { 6,
					HexCodec.packNibbles(pinBytes[0], pinBytes[1]),
					HexCodec.packNibbles(pinBytes[2], pinBytes[3]),
					HexCodec.packNibbles(pinBytes[4], pinBytes[5]), (byte) 0xff,
					(byte) 0xff, (byte) 0xff, (byte) 0xff };
			HexCodec.logHex("encoded pin：", result);
			return result;
		}

		private byte[] encodeAccount(String accountNo) {
			// Keeps up to 12 characters and always drops the last one. For example,
			// "1234567890123456" (16 characters) becomes substring(3, 15), which is
			// "456789012345". An empty account number gives end -1 and throws
			// StringIndexOutOfBoundsException.
			accountNo = accountNo.substring((accountNo.length() < 13) ? 0
					: accountNo.length() - 13, accountNo.length() - 1);

			byte[] accNoBytes = accountNo.getBytes();
			byte[] temp = new byte[12];
			// Left-pads with the character '0' up to 12. For example, "123456" is cut to "12345",
			// which becomes "000000012345".
			for (int i = 0; i < temp.length; i++) {
				if (i < temp.length - accNoBytes.length) {
					temp[i] = '0';
				} else {
					temp[i] = accNoBytes[i - (temp.length - accNoBytes.length)];
				}
			}
			// Two zero bytes plus six packed pairs make the 8-byte account field; the example
			// above gives 00 00 45 67 89 01 23 45.
			byte[] result = new byte[] { 0, 0,
					HexCodec.packNibbles(temp[0], temp[1]),
					HexCodec.packNibbles(temp[2], temp[3]),
					HexCodec.packNibbles(temp[4], temp[5]),
					HexCodec.packNibbles(temp[6], temp[7]),
					HexCodec.packNibbles(temp[8], temp[9]),
					HexCodec.packNibbles(temp[10], temp[11]) };
			HexCodec.logHex("encoded accno：", result);
			return result;
		}
	}

	/**
	 * 十六进制字串转化为byte数组
	 * 
	 * @param hex
	 *            the hex string
	 * @return byte数组
	 */
	public static byte[] hexToBytes(String hex) {
		// Null and odd-length input both return null instead of throwing.
		if (hex == null) {
			return null;
		} else if (hex.length() % 2 != 0) {
			return null;
		} else {
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < hex.length() / 2; i++) {
				char c0 = hex.charAt(i * 2);
				char c1 = hex.charAt(i * 2 + 1);
				byte b0 = hexCharToNibble(c0);
				byte b1 = hexCharToNibble(c1);
				// A single character outside 0-9, a-f or A-F, as in "1G", makes the whole result
				// null.
				if (b0 < 0 || b1 < 0) {
					return null;
				}
				// For example, "a5" gives (10 << 4) + 5 = 0xA5; the addition cannot carry because
				// b1 is at most 15.
				b[i] = (byte) ((b0 << 4) + b1);
			}
			return b;
		}
	}

	/**
	 * 16进制字符串某一位转为byte
	 */
	public static byte hexCharToNibble(char c) {
		// Returns 0–15 for a hex digit in either case and -1 for anything else; hexToBytes treats
		// -1 as invalid input.
		if (c >= '0' && c <= '9') {
			return (byte) (c - '0');
		} else if (c >= 'a' && c <= 'f') {
			return (byte) (c - 'a' + 10);
		} else if (c >= 'A' && c <= 'F') {
			return (byte) (c - 'A' + 10);
		} else {
			return -1;
		}
	}

	/**
	 * byte数组转化为十六进制字串
	 * 
	 * @param b
	 *            the byte[]
	 * @return the hex string
	 */
	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte bt : b) {
			// Without the mask, a negative byte would widen to "ffffffff" instead of "ff".
			String str = Integer.toHexString(0xff & bt);
			if (str.length() < 2) {
				str = "0" + str;
			}
			sb.append(str);
		}
		return sb.toString();
	}

	/**
	 * byte数组转化为十六进制字串，每个byte之后带空格
	 */
	public static String bytesToSpacedHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte bt : b) {
			String str = Integer.toHexString(0xff & bt);
			if (str.length() < 2) {
				str = "0" + str;
			}
			// Every byte, including the last, is followed by a space, so the result ends with one.
			sb.append(str).append(" ");
		}
		return sb.toString();
	}

	public static String rangeToHex(byte[] b, int start, int end) {
		// end is inclusive: start 2 and end 4 copy three bytes. If end is before start, the size
		// is negative and NegativeArraySizeException is thrown.
		byte[] temp = new byte[end - start + 1];
		System.arraycopy(b, start, temp, 0, temp.length);
		return bytesToHex(temp);
	}

	public static String rangeToSpacedHex(byte[] b, int start, int end) {
		byte[] temp = new byte[end - start + 1];
		System.arraycopy(b, start, temp, 0, temp.length);
		return bytesToSpacedHex(temp);
	}
}
