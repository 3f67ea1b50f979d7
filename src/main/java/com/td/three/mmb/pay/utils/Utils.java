package com.td.three.mmb.pay.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

/**
 * Checks and conversions shared by the screens.
 */
public class Utils {

	/** The value's text, or "" for null. */
	public static String toS(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The amount without trailing zeros: "12.50" gives "12.5", "30.00" gives "30". */
	public static String getPrettyNumber(String number) {
		return new BigDecimal(number).stripTrailingZeros().toPlainString();
	}

	/** The bitmap as PNG bytes; recycles it when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
