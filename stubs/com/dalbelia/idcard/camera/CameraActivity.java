// Stand-in for the ID-card OCR camera of the dalbelia SDK (com.dalbelia.idcard.camera.CameraActivity).
package com.dalbelia.idcard.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import dalbelia.idcard.android.IDCardBean;

/**
 * The SDK's camera screen: it photographs an ID card (extra ocrType 1 = front, 2 = back) and
 * recognises its fields. Here the "photo" is a setting: the system property ocr.idcard.<ocrType>
 * (or ocr.idcard) names a UTF-8 properties file whose key "picture" is the photo's path and whose
 * other keys are the fields read from it (姓名, 性别, 出生, 住址, 公民身份号码 on the front; 签发机关,
 * 有效期至 on the back). The photo goes through the app's recognition screen (IDCardBean), then the
 * result comes back as the SDK returns it: recogResult, fullPagePath and one extra per field.
 * Without fields (or with only camera.picture[.ocrType] naming a photo) the photo comes back
 * unrecognised as fullPagePath1. Without a photo the screen is cancelled.
 */
public class CameraActivity extends Activity {

	static final int RECOGNISE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int ocrType = getIntent().getIntExtra("ocrType", 1);
		Properties given = new Properties();
		String file = System.getProperty("ocr.idcard." + ocrType, System.getProperty("ocr.idcard"));
		if (file != null) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				given.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String picture = given.getProperty("picture",
				System.getProperty("camera.picture." + ocrType, System.getProperty("camera.picture")));
		given.remove("picture");
		if (picture == null || !new File(picture).isFile()) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (given.isEmpty()) {
			Intent data = new Intent();
			data.putExtra("fullPagePath1", picture);
			setResult(RESULT_OK, data);
			finish();
		} else {
			Bundle fields = new Bundle();
			for (String key : given.stringPropertyNames()) {
				fields.putString(key, given.getProperty(key));
			}
			Intent scan = new Intent(this, IDCardBean.class);
			scan.putExtra("picture", picture);
			scan.putExtra("fields", fields);
			scan.putExtra("ocrType", ocrType);
			startActivityForResult(scan, RECOGNISE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOGNISE) {
			setResult(resultCode, data);
			finish();
		}
	}
}
