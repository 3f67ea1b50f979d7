/*
 * Builds camera and gallery intents for web upload pages and maps the result back to a file path.
 * The camera intent carries its own output Uri, so retrievePath needs that same intent to find the
 * photo; a gallery result is read from the returned data intent. saveBitmap writes a bitmap to a
 * named file.
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Picture sources for web pages that upload a file: a camera shot into the app's image folder, or
 * a picture chosen from the gallery, and the path of what came back.
 */
public class ImageUtil {

	/** The folder that camera shots for uploads are written to. */
	public static String getDirPath() {
		// The path is under the shared external storage root, not the app's own folder, and this
		// method does not create the folder.
		return Environment.getExternalStorageDirectory().getPath() + "/TSMPOS/images";
	}

	/** A camera intent that writes a full-size picture to a new file in getDirPath(). */
	public static Intent takeBigPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The millisecond time in the name keeps successive shots from overwriting each other.
		File file = new File(getDirPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/** A gallery intent for one picture. */
	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * The file path of the picture: the camera's output file for a camera intent, otherwise the
	 * path behind the Uri the gallery returned (a file Uri, or a content Uri's DATA column).
	 */
	public static String retrievePath(Context context, Intent sourceIntent, Intent dataIntent) {
		// The camera case is chosen by the source intent's action, because with EXTRA_OUTPUT the
		// photo's location is already known from that intent.
		if (sourceIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sourceIntent.getAction())) {
			Uri output = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			return output == null ? null : output.getPath();
		}
		if (dataIntent == null || dataIntent.getData() == null) {
			return null;
		}
		Uri uri = dataIntent.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// For a content Uri, the DATA column holds the file path; a null cursor or an empty result
		// gives null.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Writes the bitmap to dir/name (PNG for a .png name, else JPEG) and returns the file's path (null on failure). */
	public static String saveBitmap(Bitmap bitmap, String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 only affects JPEG output; PNG is lossless and ignores it.
			bitmap.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed in finally whether or not compress succeeded, so the file
			// handle is released on failure too.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
