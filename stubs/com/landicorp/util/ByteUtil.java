// Stand-in for the Landi AndComLib byte helper (com.landicorp.util.ByteUtil): test data, compare,
// hex dump, and a file write/read-back test.
package com.landicorp.util;

import com.landicorp.log.Logger2;
import com.landicorp.storage.StoragePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ByteUtil {
	private static final String TAG = "landi_tag_ByteUtil";

	/** length bytes counting up from start (wrapping at 0xFF). */
	public static byte[] getSequenceData(int length, int start) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (start + i);
		}
		return data;
	}

	public static boolean isEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	public ByteUtil() {
	}

	/** Writes 4096 sequence bytes to AndComLib/file_test.bin, reads them back and compares. */
	public boolean runTest() {
		byte[] data = getSequenceData(4096, 0);
		File file = new File(new StoragePath().getSdPath() + "AndComLib/file_test.bin");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			byte[] back = new byte[data.length];
			FileInputStream in = new FileInputStream(file);
			int n = 0;
			while (n < back.length) {
				int r = in.read(back, n, back.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			boolean ok = n == data.length && isEqual(data, back);
			Logger2.log(TAG, "file test " + file + ": " + (ok ? "ok" : "mismatch"));
			return ok;
		} catch (IOException e) {
			Logger2.error(TAG, "file test failed: " + e);
			return false;
		}
	}
}
