/*
 * Keeps one shared instance, created by init and fetched by get; get returns null before init. The
 * call order is init, openDriver, startPreview, then requestPreviewFrame for each frame wanted;
 * closeDriver stops the preview and releases the camera. The previewing flag makes repeated start
 * and stop calls do nothing.
 */
package com.fenletro.app.zxing.camera;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The camera of the capture screen: opens it on the preview surface, picks the preview size
 * nearest the frame size given at init, and hands single preview frames (NV21) to a handler.
 */
public final class CameraManager {
	private static CameraManager cameraManager;

	private final int frameWidth;
	private final int frameHeight;
	private final Application application;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	private boolean previewing;

	private CameraManager(int frameWidth, int frameHeight, Application application) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.application = application;
	}

	public static void init(int frameWidth, int frameHeight, Application application) {
		// A matching size keeps the current instance and its open camera, ignoring the new
		// application. A different size creates a fresh instance with no camera open.
		if (cameraManager == null || cameraManager.frameWidth != frameWidth
				|| cameraManager.frameHeight != frameHeight) {
			cameraManager = new CameraManager(frameWidth, frameHeight, application);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none, hence the check.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size best = null;
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Camera.Size size : sizes) {
					// Picks the size whose pixel area is closest to frameWidth × frameHeight,
					// ignoring aspect ratio. Ties keep the earlier size because the comparison is
					// strict. Example: for a 1280×720 frame (921600 pixels), 640×480 differs by
					// 614400 and 1280×720 by 0, so 1280×720 wins.
					if (best == null || Math.abs(size.width * size.height - frameWidth * frameHeight)
							< Math.abs(best.width * best.height - frameWidth * frameHeight)) {
						best = size;
					}
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				camera.setParameters(parameters);
			}
			// Reads the size back from the camera so previewWidth and previewHeight match the real
			// frames, including when no size was set.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback first stops a pending frame request from firing after
			// the preview has stopped.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to the handler as message what (obj: NV21 bytes, arg1/arg2: size). */
	public void requestPreviewFrame(final Handler handler, final int what) {
		// Does nothing unless the preview is running, so no frame is delivered and nothing reaches
		// the handler.
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// The frame buffer goes to the handler's thread with the preview size as arg1
					// and arg2, which CaptureActivityHandler.decode uses as the width and height.
					handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
				}
			});
		}
	}

	/** The square in the middle of the screen where the code is to be held. */
	public Rect getFramingRect() {
		int width = application.getResources().getDisplayMetrics().widthPixels;
		int height = application.getResources().getDisplayMetrics().heightPixels;
		// Example: a 1080×1920 display gives a side of 810, a left of 135 and a top of 555.
		int side = Math.min(width, height) * 3 / 4;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Uses the whole frame as the luminance area, not the framing rect, with no horizontal
		// reversal.
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}
}
