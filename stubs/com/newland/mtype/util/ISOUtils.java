// Stand-in for the Newland ME3x SDK (outside code): byte helpers.
package com.newland.mtype.util;

public class ISOUtils {
	public static String hexString(byte[] b) {
		if (b == null) return null;
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
