/*
 * Checks that the user controls a mobile number before a bank card is added; the top line shows
 * the card from the info bundle with the number masked by StringUtils.hideString. Both buttons
 * share onClick, which first requires an 11-character number and builds the USRMP parameter. The
 * get-code button starts the countdown and requests a code; the confirm button adds VERIFYNUM and
 * requests the check. Each request gets its own Reply, whose check flag decides whether 000000
 * ends the screen with a result.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 验证手机号：before a card is bound, the card holder's mobile number is checked with an SMS code
 * (800000, 800001). The caller (MyBankCardAddActivity, forResult) gets RESULT_OK with tag "2" and
 * then submits the card. Extra "info": name, bankNo, provinceName, cityName, bankName.
 */
public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener {
	private EditText phoneEdit;
	private EditText codeEdit;
	private Button getCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_phone);
		((CommonTitleBar) findViewById(R.id.titlebar_verify_phone)).setActName("验证手机号").setCanClickDestory(this, true);
		Bundle info = getIntent().getBundleExtra("info");
		((TextView) findViewById(R.id.tv_verify_phone_card)).setText(info.getString("name") + "  "
				+ info.getString("bankName") + "  " + StringUtils.hideString(info.getString("bankNo"), 4, 4));
		phoneEdit = (EditText) findViewById(R.id.et_verify_phone);
		// Prefilled with the stored username; the user may edit it before either request.
		phoneEdit.setText(AppContext.sharedPref.getSharePrefString("username"));
		codeEdit = (EditText) findViewById(R.id.et_verify_phone_code);
		getCodeButton = (Button) findViewById(R.id.btn_verify_phone_getcode);
		getCodeButton.setOnClickListener(this);
		findViewById(R.id.btn_verify_phone_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String phone = phoneEdit.getText().toString().trim();
		// Only the length is checked: any 11 characters pass, digits or not, while 10 or 12 are
		// rejected before any request.
		if (phone.length() != 11) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", phone);
		if (v.getId() == R.id.btn_verify_phone_getcode) {
			// The countdown starts before the request is posted and is not undone on error.
			Common.timing(getCodeButton);
			HttpRequests.post(this, "https://pay.example/RMobPay/800000.xml", params, new Reply(false));
		} else if (v.getId() == R.id.btn_verify_phone_confirm) {
			String code = codeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			params.put("VERIFYNUM", code);
			// Only the check shows the loading dialog, yet Reply dismisses it in both callbacks,
			// including for the code request where it was never shown.
			showLoadingDialog();
			HttpRequests.post(this, "https://pay.example/RMobPay/800001.xml", params, new Reply(true));
		}
	}

	/** Reply of the code request (a toast) or of the check (the result to the caller). */
	private class Reply implements HttpRequests.ReqCallBack {
		/**
		 * True for the 800001 check; false for the 800000 code request, whose 000000 reply falls
		 * through to the RSPMSG toast.
		 */
		private final boolean check;

		Reply(boolean check) {
			this.check = check;
		}

		@Override
		public void onSuccess(Message message) {
			dismissLoadingDialog();
			Map<?, ?> map = (Map<?, ?>) message.getData().getSerializable(HttpRequests.RETURN_DETAIL);
			String code = StringUtils.toString(map.get("RSPCOD"));
			if (check && "000000".equals(code)) {
				// The result carries only the tag; the verified number is not returned to the
				// caller.
				setResult(Activity.RESULT_OK, new Intent().putExtra("tag", "2"));
				finish();
			} else if ("099990".equals(code)) {
				checkLogin();
			} else {
				Toast.makeText(VerifyPhoneActivity.this, StringUtils.toString(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Message message) {
			dismissLoadingDialog();
			// message.obj is shown as text via String.valueOf.
			Toast.makeText(VerifyPhoneActivity.this, String.valueOf(message.obj), Toast.LENGTH_SHORT).show();
		}
	}
}
