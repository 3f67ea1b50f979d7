/*
 * Screen for changing the payment password, following the same flow as the login password screen
 * with differences in its checks. The current password is only checked for being non-empty. Only
 * the new password is checked with isPassword, using the pay_pwd_limit text. There is no check
 * that the new password differs from the current one. The request goes to endpoint 800007. On
 * success the dialog returns to TabMainActivity and clears the activities above it.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.ExpresssoinValidateUtil;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

public class RevisePayPwdActivity extends BaseActivityWithKeyBoard {
	private IJMInputEditText etCurrentPwd;
	private IJMInputEditText etNewPwd;
	private IJMInputEditText etNewPwdAgain;
	private String userName;
	CommonTitleBar title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_pay_pwd);

		// Loaded before initView so that submit can pass it as params[0].
		userName = AppContext.sharedPref.getSharePrefString("username");
		initView();
	}

	private void initView() {
		title = (CommonTitleBar) findViewById(R.id.titlebar_revisepay_pwd);
		title.setActName("修改支付密码").setCanClickDestory(this, true);
		etCurrentPwd = (IJMInputEditText) findViewById(R.id.et_revise_pay_pwd_current_pwd);
		etNewPwd = (IJMInputEditText) findViewById(R.id.et_revise_pay_pwd_new_pwd);
		etNewPwdAgain = (IJMInputEditText) findViewById(R.id.et_revise_pay_pwd_new_pwd_again);

		findViewById(R.id.btn_revise_pay_pwd_submit).setOnClickListener(new SubmitClickListener(this));
	}

	final void submit() {
		String cPwd = etCurrentPwd.getKeyboardText();
		// Null and empty input are both rejected here; no format rule is applied to the current
		// password.
		if (cPwd == null || (cPwd != null && cPwd.equals(""))) {
			Toast.makeText(RevisePayPwdActivity.this, "请输入旧密码",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String nPwd = etNewPwd.getKeyboardText();
		if (nPwd == null || (nPwd != null && nPwd.equals(""))) {
			Toast.makeText(RevisePayPwdActivity.this, "请输入新密码",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ExpresssoinValidateUtil.isPassword(nPwd)){
			T.ss(getString(R.string.pay_pwd_limit));
			return;
		}
		String nPwdAw = etNewPwdAgain.getKeyboardText();
		// nPwd is non-null here, so a null confirmation compares unequal and stops the submit.
		if (!nPwd.equals(nPwdAw)) {
			Toast.makeText(RevisePayPwdActivity.this, "新支付密码二次输入不一致",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The order must match doInBackground, which reads params[1] as the current password and
		// params[2] as the new one.
		new RevisePayPwdTask().execute(userName, cPwd, nPwd);
	}

	class RevisePayPwdTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(RevisePayPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> entityMap = new HashMap<String, Object>();
			// The request reads "username" from the shared preference again instead of using
			// params[0].
			entityMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			entityMap.put("USRPWD", params[1]);
			entityMap.put("NUSRPWD", params[2]);
			return ApiClient.postForMap("https://pay.example/RMobPay/800007.xml", entityMap, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The dialog is cancelled first so it closes on a null reply as well as on any
			// response code.
			dialog.cancel();
			if (result != null) {
				// A reply without RSPCOD fails this check and falls through to the later branches.
				if ("000000".equals(result.get("RSPCOD"))) {
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				} else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					Toast.makeText(RevisePayPwdActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	private void showRevisePwdSuccess(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("修改支付密码成功");
		builder.setIcon(R.drawable.msp_success);
		builder.setCancelable(false);
		// The dialog cannot be cancelled, so only this button leaves it.
		builder.setPositiveButton("确定", new BackToMainListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	static class SubmitClickListener implements View.OnClickListener {
		SubmitClickListener(RevisePayPwdActivity revisePayPwdActivity) {
			this.activity = revisePayPwdActivity;
		}

		final RevisePayPwdActivity activity;

		@Override
		public void onClick(View v) {
			activity.submit();
		}
	}

	static class BackToMainListener implements DialogInterface.OnClickListener {
		BackToMainListener(RevisePayPwdActivity revisePayPwdActivity) {
			this.activity = revisePayPwdActivity;
		}

		final RevisePayPwdActivity activity;

		@Override
		public void onClick(DialogInterface dialog,
				int which) {
			dialog.dismiss();
			Intent intent = new Intent(activity, TabMainActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing TabMainActivity in the task is brought
			// forward and every activity above it, this one included, is finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}
}
