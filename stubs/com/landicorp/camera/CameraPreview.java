// Stand-in for the Landi AndComLib camera view (com.landicorp.camera.CameraPreview): a SurfaceView
// that opens the back (or front) camera, previews, and saves a taken picture as a JPEG file.
package com.landicorp.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.log.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "landi_tag_CameraPreview";

	private final boolean frontCamera;
	private final int pictureWidth;
	private final int pictureHeight;
	private Camera camera;
	private String savePath;
	private boolean previewMode;
	private String lastPicture;

	public CameraPreview(Context context, boolean frontCamera, int pictureWidth, int pictureHeight) {
		super(context);
		this.frontCamera = frontCamera;
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
		getHolder().addCallback(this);
	}

	public void setSavePath(String path) {
		savePath = path;
	}

	public boolean openCamera() {
		if (camera != null) {
			return true;
		}
		int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				try {
					camera = Camera.open(i);
				} catch (RuntimeException e) {
					Logger2.error(TAG, "open camera " + i + ": " + e);
					return false;
				}
				break;
			}
		}
		if (camera == null) {
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		params.setPictureSize(pictureWidth, pictureHeight);
		camera.setParameters(params);
		return true;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Logger2.error(TAG, "preview display: " + e);
		}
		camera.startPreview();
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/** Takes a picture and writes it to savePath/IMG_<time>.jpg; the preview goes on when previewMode is set. */
	public void takePicture() {
		if (camera == null) {
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				savePicture(data);
				if (previewMode) {
					cam.startPreview();
				}
			}
		});
	}

	void savePicture(byte[] data) {
		if (data == null || savePath == null) {
			return;
		}
		File dir = new File(savePath);
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			lastPicture = file.getAbsolutePath();
			Logger2.log(TAG, "saved " + lastPicture);
		} catch (IOException e) {
			Logger2.error(TAG, "save " + file + ": " + e);
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
}
