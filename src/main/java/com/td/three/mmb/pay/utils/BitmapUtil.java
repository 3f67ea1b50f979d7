package com.td.three.mmb.pay.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Bitmap encodings for sending pictures in text fields. */
public class BitmapUtil {

	/** The bitmap as JPEG at the given quality, Base64-encoded; "" for no bitmap. */
	public static String Bitmap2String(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
