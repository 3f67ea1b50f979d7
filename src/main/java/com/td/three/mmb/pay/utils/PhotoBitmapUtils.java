/*
 * Fixes camera photos stored sideways. readPictureDegree reads the EXIF orientation;
 * amendRotatePhoto decodes the whole image, rotates it by that angle and re-encodes it into a new
 * time-named file from getPhotoFileName. When any step fails, the untouched original file is
 * returned, so callers always get a path.
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera photos: a fresh file for the camera to write, and a photo turned upright by its EXIF
 * orientation.
 */
public class PhotoBitmapUtils {

	/** A new file in the app's picture folder, named by the time. */
	public static File getPhotoFileName(Context context) {
		// Millisecond precision in the name keeps two photos taken in the same second apart.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		return new File(Files.mkdir(context), name);
	}

	/**
	 * The photo at path, upright: a photo the camera stored rotated is written turned into a new
	 * file, which is returned; an upright photo is returned as it is.
	 */
	public static File amendRotatePhoto(String path, Context context) {
		int degree = readPictureDegree(path);
		File original = new File(path);
		if (degree == 0) {
			return original;
		}
		// Decodes at full size, so the original and the rotated bitmap are both in memory at the
		// same time.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return original;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		File out = getPhotoFileName(context);
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// Re-encoding writes no EXIF data, so the new file has no orientation tag and will not
			// be turned again.
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			return out;
		} catch (IOException e) {
			e.printStackTrace();
			return original;
		}
	}

	/** The rotation recorded in the photo's EXIF data, in degrees. */
	static int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Mirrored and undefined orientations count as upright and give 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
