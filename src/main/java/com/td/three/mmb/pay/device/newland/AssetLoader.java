/*
 * Reads a whole asset into a string decoded as UTF-8, sizing the buffer from available() and
 * reading it in one call; if opening or reading throws, it logs the stack trace and returns an
 * empty string.
 */
package com.td.three.mmb.pay.device.newland;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class AssetLoader {
	public static String readAsset(Context context, String assetPath) {
		String json = "";
		try {
			InputStream is = context.getResources().getAssets().open(assetPath);
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}
}
