/*
 * Returns the temporary picture folder, which is the external cache or, without external storage,
 * the internal cache, and creates it when it is missing.
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;

import java.io.File;

/** The app's folder for temporary pictures. */
public class Files {

	/** The app's external cache folder (internal cache without external storage), created. */
	public static File mkdir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
