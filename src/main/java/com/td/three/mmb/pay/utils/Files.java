package com.td.three.mmb.pay.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's folder for the photos it takes.
 */
public class Files {

	/** The photo folder, created when missing. */
	public static File mkdir(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "photo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
