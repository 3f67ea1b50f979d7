/*
 * Parses the request from the intent and shows its amount, today's date and the card number. The
 * finish button is enabled only while the pad holds a stroke. Finishing adds the signature image
 * to that same JSON object and hands its text to SubmitTask, which posts it off the main thread
 * and handles the reply back on the main thread.
 */
package com.td.three.mmb.pay.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.td.three.mmb.pay.beans.URLs;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.CalendarUtil;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.view.common.signture.SignaturePad;
import com.xyf.app.ts.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signature of a service payment (transfer, repayment, top-up) read in the swipe screen's
 * JSON mode: "data" holds the request the swipe screen built (TxnCode xpay, YWDM, AppTxnAmt,
 * AppOutCardNo, AppPinData, ...). Once signed, the request goes with the signature ("SIGN_PIC",
 * Base64 JPEG) to the transfer server (URLs.CALL_URL); its RspMsg is shown, and the screen closes
 * on RspCode "000000".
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
			// A missing or malformed "data" extra leaves an empty object, so the screen still
			// opens and the labels fall back to "0" and "--".
			data = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			data = new JSONObject();
		}
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mSaveButton = (Button) findViewById(R.id.btn_sign_finish);
		// Stays disabled until the pad reports its first stroke through onSigned; onClear disables
		// it again after a reset.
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
					// The image is stored in data itself, so a second submit replaces SIGN_PIC
					// rather than adding another. If the put fails, the request is still sent
					// without it.
					data.put("SIGN_PIC", com.td.three.mmb.pay.utils.BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new SubmitTask().execute(data.toString());
			}
		});
		((TextView) findViewById(R.id.sign_amt)).setText(AmountUtils.format(data.optString("AppTxnAmt", "0")) + " 元");
		((TextView) findViewById(R.id.sign_date)).setText(CalendarUtil.getCurrentDate());
		((TextView) findViewById(R.id.sign_cardno)).setText(data.optString("AppOutCardNo", "--"));
	}

	/** Posts the signed request to the transfer server and shows its answer. */
	class SubmitTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog("正在提交...");
			// Disabling the button while the post runs keeps a double tap from sending the same
			// request twice; onPostExecute enables it again whatever the outcome.
			mSaveButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			return ApiClient.postJson(URLs.CALL_URL, params[0]);
		}

		@Override
		protected void onPostExecute(String reply) {
			dismissLoadingDialog();
			mSaveButton.setEnabled(true);
			JSONObject result;
			try {
				// A null or non-JSON reply lands here and shows the network message; the screen
				// stays open so the user can submit again.
				result = new JSONObject(reply);
			} catch (Exception e) {
				T.showCustomeShort(SignaturePadHtml5Activity.this, "网络连接超时,请检查网络连接!");
				return;
			}
			T.showCustomeShort(SignaturePadHtml5Activity.this, result.optString("RspMsg"));
			// Only "000000" closes the screen. Any other code shows RspMsg and leaves the
			// signature in place.
			if ("000000".equals(result.optString("RspCode"))) {
				finish();
			}
		}
	}
}
