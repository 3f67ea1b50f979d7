/*
 * Encodes a bitmap as JPEG and then as Base64 text for upload requests; the one-argument form
 * delegates with quality 100.
 */
package com.td.three.mmb.pay.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Pictures as text for the requests that upload them.
 */
public class BitmapUtil {

	/** The picture as Base64 of its JPEG at full quality; "" for no picture. */
	public static String Bitmap2String(Bitmap bitmap) {
		return Bitmap2String(bitmap, 100);
	}

	/** The picture as Base64 of its JPEG at the given quality (0-100); "" for no picture. */
	public static String Bitmap2String(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// NO_WRAP keeps the text on one line, so it can go into a request field without line
		// breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
