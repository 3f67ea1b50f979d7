/*
 * Two-step check of a phone number before a password reset. The get-code button sends the number
 * as service 800000 and starts the Common.timing countdown; the next button sends the number and
 * typed code as service 800001. Both go through VerifyTask, which posts off the main thread and
 * reacts in onPostExecute. Only a successful 800001 opens FindLoginPwdActivity or
 * FindPayPwdActivity, chosen by verifyType, passing the number and closing this screen.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Proves the phone number with an SMS code before a forgotten password is reset: verifyType 1
 * leads to the login password, 2 to the payment password.
 */
public class PwdVerifyActivity extends BaseActivity implements View.OnClickListener {
	private EditText etPhone;
	private EditText etVerify;
	private Button btnGetVerify;
	private int verifyType;
	/**
	 * Set only when a code is requested; the next step always sends this value, so edits to the
	 * phone field after requesting a code are ignored until a new code is requested.
	 */
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_verify);
		// Defaults to 1 when the extra is missing; any other value is treated as the
		// payment-password case.
		verifyType = getIntent().getIntExtra("verifyType", 1);
		((CommonTitleBar) findViewById(R.id.titlebar_pwd_verify))
				.setActName(verifyType == 1 ? "找回登录密码" : "找回支付密码").setCanClickDestory(this, true);
		etPhone = (EditText) findViewById(R.id.et_pwd_verify_phone);
		etVerify = (EditText) findViewById(R.id.et_pwd_verify_code);
		btnGetVerify = (Button) findViewById(R.id.btn_pwd_verify_getverify);
		btnGetVerify.setOnClickListener(this);
		findViewById(R.id.btn_pwd_verify_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pwd_verify_getverify:
			userName = etPhone.getText().toString().trim();
			if (userName.length() == 0) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else {
				new VerifyTask().execute("800000", userName, "");
				// The countdown starts as soon as the task is launched, regardless of the reply.
				Common.timing(btnGetVerify);
			}
			break;
		case R.id.btn_pwd_verify_next:
			String code = etVerify.getText().toString().trim();
			if (userName == null) {
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			} else if (code.length() == 0) {
				Toast.makeText(this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
			} else {
				new VerifyTask().execute("800001", userName, code);
			}
			break;
		default:
			break;
		}
	}

	/** 800000 sends the code, 800001 checks it and opens the reset screen. */
	class VerifyTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * Kept from doInBackground so onPostExecute can tell the two services apart.
		 */
		private String service;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			service = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[1]);
			// The service code picks both the request path and the key for the third argument:
			// RANDOM for 800000, VERIFYNUM for 800001.
			if ("800000".equals(service)) {
				map.put("RANDOM", params[2]);
			} else {
				map.put("VERIFYNUM", params[2]);
			}
			return ApiClient.postForXmlMap("https://pay.example/RMobPay/" + service + ".xml", map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dismissLoadingDialog();
			// Any RSPCOD other than 000000 shows RSPMSG for either service; a sent code also shows
			// RSPMSG.
			if (!"000000".equals(result.get("RSPCOD"))) {
				Toast.makeText(PwdVerifyActivity.this, String.valueOf(result.get("RSPMSG")), Toast.LENGTH_SHORT).show();
			} else if ("800000".equals(service)) {
				Toast.makeText(PwdVerifyActivity.this, String.valueOf(result.get("RSPMSG")), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(PwdVerifyActivity.this,
						verifyType == 1 ? FindLoginPwdActivity.class : FindPayPwdActivity.class);
				intent.putExtra("userName", userName);
				startActivity(intent);
				finish();
			}
		}
	}
}
