package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.CalendarUtil;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.signture.SignaturePad;
import com.xyf.app.ts.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signature of a service payment (transfer, repayment, top-up) read in the swipe screen's
 * JSON mode: "data" holds the request the service screen built (money, card number, ...). Once
 * signed, the screen returns the request with the signature ("SIGN_PIC", Base64 PNG) to the
 * service screen's page ("result_data").
 */
public class SignaturePadHtml5Activity extends BaseActivity {
	SignaturePad mSignaturePad;
	Button mSaveButton;
	JSONObject data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signaturepad_layout);
		try {
			data = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			data = new JSONObject();
		}
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mSaveButton = (Button) findViewById(R.id.btn_sign_finish);
		mSaveButton.setEnabled(false);
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			public void onSigned() {
				mSaveButton.setEnabled(true);
			}

			public void onClear() {
				mSaveButton.setEnabled(false);
			}
		});
		findViewById(R.id.btn_sign_reset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					data.put("SIGN_PIC", com.td.three.mmb.pay.utils.BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent result = new Intent();
				result.putExtra("result_data", data.toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		((TextView) findViewById(R.id.sign_amt)).setText(AmountUtils.format(data.optString("money", "0")) + " 元");
		((TextView) findViewById(R.id.sign_date)).setText(CalendarUtil.getCurrentDate());
		((TextView) findViewById(R.id.sign_cardno)).setText(data.optString("cardNo", "--"));
	}
}
