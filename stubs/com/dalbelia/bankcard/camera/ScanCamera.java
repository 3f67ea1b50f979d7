// Stand-in for the bank-card OCR camera of the dalbelia SDK (com.dalbelia.bankcard.camera.ScanCamera).
package com.dalbelia.bankcard.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The SDK's card camera: it photographs a bank card and reads its number. Here the photo is a
 * setting: the system property ocr.bankcard names a UTF-8 properties file with "picture" (the
 * photo's path) and "cardNo" (the number read from it). The result is the SDK's bitmap form:
 * Success 2, PicR (the picture's bytes), PicAll (its path), StringR (the number in groups of
 * four), StringS (the number) and devCode as the caller passed it. Without a photo the screen is
 * cancelled; a photo without a number comes back with an empty number.
 */
public class ScanCamera extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Properties given = new Properties();
		String file = System.getProperty("ocr.bankcard");
		if (file != null) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				given.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String picture = given.getProperty("picture");
		if (picture == null || !new File(picture).isFile()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String cardNo = given.getProperty("cardNo", "").replace(" ", "");
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < cardNo.length(); i += 4) {
			if (i > 0) grouped.append(' ');
			grouped.append(cardNo, i, Math.min(i + 4, cardNo.length()));
		}
		Intent data = new Intent();
		data.putExtra("Success", 2);
		try {
			data.putExtra("PicR", Files.readAllBytes(new File(picture).toPath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		data.putExtra("PicAll", picture);
		data.putExtra("StringR", grouped.toString().toCharArray());
		data.putExtra("StringS", grouped.toString());
		data.putExtra("devCode", getIntent().getStringExtra("devCode"));
		setResult(RESULT_OK, data);
		finish();
	}
}
