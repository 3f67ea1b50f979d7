/*
 * Tests ID-card OCR without a camera. The test writes a photo and sets system property
 * ocr.idcard.1 to the file that VerificationHubTest.ocr builds from the photo path and the
 * label/value pairs. CameraActivity then hands off to IDCardBean, whose final screen and result
 * intent are checked. A second test checks that IDCardCfg keeps the chosen card type for a new
 * instance. The property is cleared after every test so it does not carry over.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbelia.idcard.camera.CameraActivity;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dalbelia.idcard.android.IDCardBean;
import dalbelia.idcard.android.IDCardCfg;

/** The ID-card recognition screen the OCR camera hands a photo to, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class IdCardScanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		// This runs in an @After method, so it runs even when an assert fails.
		System.clearProperty("ocr.idcard.1");
	}

	@Test
	public void frontOfAnIdCardIsReadFromTheGivenPhoto() throws Exception {
		File photo = tmp.newFile("front.jpg");
		// Writes an image file at the photo's path for the recognition screen to read.
		StoreVerificationTest.writePhoto(photo, 0xC0C0C0);
		System.setProperty("ocr.idcard.1", VerificationHubTest.ocr(tmp, photo.getPath(), "姓名", "王小明", "公民身份号码", "110105199001011232").getPath());

		// as the real-name screen opens the camera for the front
		Intent toCamera = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
		toCamera.putExtra("ocrType", 1);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		// The camera screen starts the scan screen straight away, and that started intent is used
		// to build IDCardBean.
		Intent toScan = shadowOf(camera).getNextStartedActivity();
		IDCardBean scan = Robolectric.buildActivity(IDCardBean.class, toScan).setup().get();
		// The scan screen finishes by itself once recognition is done; its last visible state is
		// full progress, the status text, the mask shown and the scan line hidden.
		AppTestSupport.waitFor(scan::isFinishing);
		assertEquals(100, ((ProgressBar) scan.findViewById(R.id.idcard_progress)).getProgress());
		assertEquals("正在识别证件信息…", ((TextView) scan.findViewById(R.id.idcard_status)).getText().toString());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.idcard_mask).getVisibility());
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.idcard_scan_line).getVisibility());

		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		Intent result = shadowOf(scan).getResultIntent();
		// Each recognised field comes back as an extra keyed by its label. fullPagePath is the
		// photo path, and recogResult joins the fields as "label:value;".
		assertEquals("王小明", result.getStringExtra("姓名"));
		assertEquals("110105199001011232", result.getStringExtra("公民身份号码"));
		assertEquals(photo.getPath(), result.getStringExtra("fullPagePath"));
		assertTrue(result.getStringExtra("recogResult").contains("公民身份号码:110105199001011232;"));
	}

	@Test
	public void theChosenCardTypeIsSavedAndShownAgain() throws Exception {
		IDCardCfg cfg = Robolectric.buildActivity(IDCardCfg.class).setup().get();
		((RadioButton) cfg.findViewById(R.id.idcard_type_3)).setChecked(true);
		AppTestSupport.click(cfg.findViewById(R.id.idcard_cfg_save));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		AppTestSupport.click(cfg.findViewById(R.id.idcard_cfg_back));
		assertTrue(cfg.isFinishing());

		// A fresh instance reads the saved choice, so type 3 is checked and type 2 is not.
		IDCardCfg again = Robolectric.buildActivity(IDCardCfg.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.idcard_type_3)).isChecked());
		assertTrue(!((RadioButton) again.findViewById(R.id.idcard_type_2)).isChecked());
	}
}
