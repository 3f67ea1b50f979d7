/*
 * Lets the signed-in user set a new payment password for the name stored in AppContext.sharedPref
 * under "username". Submit applies the same checks as for the login password: non-empty, both
 * entries equal, and ExpresssoinValidateUtil.isPassword, with pay_pwd_limit as the message when
 * the format check fails. FindPayPwdTask posts USRMP and NUSRPWD to its own endpoint. On "000000"
 * a success dialog closes this activity, on "099990" checkLogin is called, and any other code
 * toasts RSPMSG.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class FindPayPwdActivity extends BaseActivityWithKeyBoard implements View.OnClickListener {

	private IJMInputEditText etNewPwd;
	private IJMInputEditText etNewPwdAgain;
	private String userName;
	CommonTitleBar title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pay_pwd);
		// Read once at creation; if the stored name changes later, this activity still sends the
		// old value.
		userName = AppContext.sharedPref.getSharePrefString("username");
		initView();
	}

	private void initView() {
		title = (CommonTitleBar) findViewById(R.id.titlebar_findpay_pwd);
		title.setActName("找回支付密码").setCanClickDestory(this, true);
		etNewPwd = (IJMInputEditText) findViewById(R.id.et_pay_pwd_find_new_pwd);
		etNewPwdAgain = (IJMInputEditText) findViewById(R.id.et_pay_pwd_find_new_pwd_again);
		findViewById(R.id.btn_pay_pwd_find_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the submit button does anything here; every other id is ignored.
		case R.id.btn_pay_pwd_find_submit:
			submit();
			break;
		default:
			break;
		}
	}

	// 点击确定时，向服务器发送修改密码指令
	private void submit() {
		String newPwd = etNewPwd.getKeyboardText();
		// Null or empty input is rejected with a prompt before the second entry is even read.
		if (newPwd == null || (newPwd != null && newPwd.equals(""))) {
			Toast.makeText(this, "请输入新的支付密码", Toast.LENGTH_SHORT).show();
		} else {
			String newPwdAgain = etNewPwdAgain.getKeyboardText();
			// newPwd is non-null here, so a null confirmation counts as a mismatch.
			if (!newPwd.equals(newPwdAgain)) {
				Toast.makeText(this, "支付密码二次输入不一致", Toast.LENGTH_SHORT).show();
			} else {
				if (!ExpresssoinValidateUtil.isPassword(newPwd)) {
					T.ss(getString(R.string.pay_pwd_limit));
					return;
				}
				// Index 0 becomes USRMP and index 1 becomes NUSRPWD in doInBackground.
				new FindPayPwdTask().execute(new String[] { userName, newPwd });
			}
		}
	}

	private void showRevisePwdSuccess(String responseInfo) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("重置支付密码成功");
		alertDialog.setIcon(R.drawable.msp_success);
		// The confirm button finishes this activity, which returns the user to whichever screen
		// launched it, unlike the login flow that opens LoginActivity.
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.create().show();
	}

	/**
	 * No progress is ever published, so the second type argument plays no part at run time.
	 */
	class FindPayPwdTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>> {

		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(FindPayPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> reqParams = new HashMap<String, Object>();
			reqParams.put("USRMP", params[0]);
			reqParams.put("NUSRPWD", params[1]);
			HashMap<String, Object> resultMap = ApiClient.postForMap(
					"https://pay.example/RMobPay/800008.xml", reqParams, null);
			return resultMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The dialog is closed first, so every outcome, including a null result, leaves no
			// spinner behind.
			dialog.cancel();
			if (result != null) {
				// The codes are tested in order: "000000" for success, then "099990" hands off to
				// checkLogin, and everything else, including a missing code, reaches the toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					Toast.makeText(FindPayPwdActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
