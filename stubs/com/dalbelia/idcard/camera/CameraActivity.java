// Stand-in for the ID-card OCR camera of the dalbelia SDK (com.dalbelia.idcard.camera.CameraActivity).
package com.dalbelia.idcard.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * The SDK's camera screen: it takes a picture of an ID card (extra ocrType 1 = front, 2 = back)
 * and returns the picture's path. Here the "camera" is a picture file on this machine, named by
 * the system property camera.picture (or camera.picture.<ocrType>). No text recognition is done,
 * so the path comes back as fullPagePath1 (a picture without a recognition result), as the SDK
 * returns it when recognition is switched off. Without a picture the screen is cancelled.
 */
public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int ocrType = getIntent().getIntExtra("ocrType", 1);
		String path = System.getProperty("camera.picture." + ocrType, System.getProperty("camera.picture"));
		if (path == null || !new File(path).isFile()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("fullPagePath1", path);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
