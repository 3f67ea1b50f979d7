/*
 * A camera demo whose layout is built in code: a 150 by 150 CameraPreview above a preview button
 * and a capture button. The preview button opens the camera and starts the preview on the UI
 * thread. The capture button turns preview mode off and takes a picture on a background thread,
 * saving it under DemoTest/ on the storage path. onDestroy stops the preview and releases the
 * camera.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landicorp.camera.CameraPreview;
import com.landicorp.log.Logger2;
import com.landicorp.storage.StoragePath;
import com.xyf.app.ts.pay.R;

public class CameraActivity extends Activity {
	CameraPreview cameraView;
	Button previewButton;
	Button captureButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraView = new CameraPreview(this, false,300 , 300);
		Logger2.log("demo_tag", "SDPATH："+new StoragePath().getSdPath());
		// "DemoTest/" is appended straight onto the returned path string.
		cameraView.setSavePath(new StoragePath().getSdPath()+"DemoTest/");
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Sets the on-screen size of the preview view inside the vertical layout.
		cameraView.setLayoutParams(new ViewGroup.LayoutParams(150 , 150));
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(cameraView);

		previewButton = new Button(this);
		previewButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		captureButton = new Button(this);
		previewButton.setText("PREVIEW");
		captureButton.setText("PIC");
		captureButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Works because both buttons were created just above; binding happens before they are
		// added to the layout.
		bindListeners();

		layout.addView(previewButton);
		layout.addView(captureButton);
		setContentView(layout);
	}

	private void bindViews() {
		captureButton = (Button) findViewById(R.id.capture_button);
		previewButton = (Button) findViewById(R.id.preview_button);
	}

	private void bindListeners() {
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The openCamera result is only logged, and preview starts either way.
				Logger2.log("demo_tag" , "openCamera:"+cameraView.openCamera());
				cameraView.setPreviewMode(true);
				cameraView.startPreview();
			}
		});

		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					@Override
					public void run() {
						super.run();
						// Preview mode is switched off before the capture.
						cameraView.setPreviewMode(false);
						cameraView.takePicture();
					}
				}.start();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The preview is stopped before the camera is released.
		cameraView.stopPreview();
		cameraView.releaseCamera();
	}
}
