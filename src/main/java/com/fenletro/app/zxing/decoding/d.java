/*
 * Turns a string into a black-on-white QR code bitmap: ZXing's QRCodeWriter encodes it with a
 * UTF-8 hint into a module matrix, which is copied pixel by pixel into an ARGB_8888 bitmap.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * QR code encoder: the text as a square black-on-white QR code bitmap.
 */
public final class d {

	/** A size x size bitmap of the QR code for str (UTF-8). */
	public static Bitmap a(String str, int size) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hints);
		// The matrix can come back larger than size when the code needs more room, so the bitmap
		// takes the matrix's own width and height.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major: pixel (x, y) lands at y * width + x, the layout setPixels reads with
				// stride width.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
