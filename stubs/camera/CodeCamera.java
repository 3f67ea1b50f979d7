/*
 * Stand-in for the phone's camera sensor (a device): what the lens sees is the code whose text the
 * setting camera.code names, held in the middle of the view as a QR code (camera.code.format
 * QR_CODE, or another zxing format such as CODE_128), on a light background. frame(width,
 * height) gives one preview frame of that scene in the camera's NV21 format (luma plane, then
 * interleaved chroma), as android.hardware.Camera hands frames to a preview callback. With no
 * code set the lens sees the empty background.
 */
package camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

public final class CodeCamera {
	private static final byte LIGHT = (byte) 220;
	private static final byte DARK = (byte) 20;

	private CodeCamera() {
	}

	/** One NV21 preview frame of width x height. */
	public static byte[] frame(int width, int height) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, 0, width * height, LIGHT);
		// Every chroma byte is 128, which means no colour, so each frame is grey; a real camera's
		// NV21 frames carry the colours of the scene.
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		String text = System.getProperty("camera.code", "");
		if (text.isEmpty()) {
			return nv21;
		}
		BarcodeFormat format = BarcodeFormat.valueOf(System.getProperty("camera.code.format", "QR_CODE"));
		int side = Math.min(width, height) * 2 / 3;
		int codeWidth = format == BarcodeFormat.QR_CODE ? side : width * 9 / 10;
		int codeHeight = format == BarcodeFormat.QR_CODE ? side : height / 3;
		BitMatrix code;
		try {
			code = new MultiFormatWriter().encode(text, format, codeWidth, codeHeight);
		} catch (WriterException e) {
			throw new IllegalArgumentException("camera.code cannot be shown as " + format, e);
		}
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				int px = left + x;
				int py = top + y;
				if (px >= 0 && py >= 0 && px < width && py < height && code.get(x, y)) {
					nv21[py * width + px] = DARK;
				}
			}
		}
		return nv21;
	}
}
