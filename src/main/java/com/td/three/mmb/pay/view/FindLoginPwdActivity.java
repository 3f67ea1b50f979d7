/*
 * Lets a user set a new login password for the account named by the "userName" extra of the
 * launching intent. The submit button runs local checks first: the entry must be non-empty, both
 * entries must match, and ExpresssoinValidateUtil.isPassword must accept it. Only then does it
 * start FindPwdTask with the user name and the new password. The task shows a progress dialog and
 * posts them as USRMP and NUSRPWD. An RSPCOD of "000000" opens a success dialog that leads to
 * LoginActivity, and any other code toasts RSPMSG.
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
import com.td.three.mmb.pay.utils.ExpresssoinValidateUtil;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

public class FindLoginPwdActivity extends BaseActivityWithKeyBoard implements View.OnClickListener {

	private IJMInputEditText etNewPwd;
	private IJMInputEditText etNewPwdAgain;
	private String userName;
	CommonTitleBar title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_login_pwd);
		// getExtras() must be non-null and carry "userName", or this line throws; the value is
		// kept until submit passes it as the task's first parameter.
		userName = getIntent().getExtras().getString("userName");
		initView();
	}

	private void initView() {
		title = (CommonTitleBar) findViewById(R.id.titlebar_findlogin_pwd);
		title.setActName("找回登录密码").setCanClickDestory(this, true);
		etNewPwd = (IJMInputEditText) findViewById(R.id.et_pwd_revise_new_pwd);
		etNewPwdAgain = (IJMInputEditText) findViewById(R.id.et_pwd_revise_new_pwd_again);
		findViewById(R.id.btn_pwd_revise_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the submit button is registered with this listener in initView; the back case
		// applies only if something else routes btn_back clicks here.
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_pwd_revise_submit:
			submit();
			break;
		default:
			break;
		}
	}

	// 点击确定时，向服务器发送修改密码指令
	private void submit() {
		String newPwd = etNewPwd.getKeyboardText();
		// A null or empty first entry stops here with a prompt, and nothing is sent;
		// whitespace-only text passes on to the later checks.
		if (newPwd == null || (newPwd != null && newPwd.equals(""))) {
			Toast.makeText(this, "请输入新的登录密码", Toast.LENGTH_SHORT).show();
		} else {
			String newPwdAgain = etNewPwdAgain.getKeyboardText();
			// newPwd is non-null at this point, so a null second entry simply compares unequal and
			// shows the mismatch toast.
			if (!newPwd.equals(newPwdAgain)) {
				Toast.makeText(this, "登录密码二次输入不一致", Toast.LENGTH_SHORT).show();
			} else {
				// The format rule runs only after both entries match; if it fails, the pwd_limit
				// message is shown and no request is made.
				if (!ExpresssoinValidateUtil.isPassword(newPwd)) {
					T.ss(getString(R.string.pwd_limit));
					return;
				}
				// Order matters: doInBackground reads index 0 as USRMP and index 1 as NUSRPWD.
				new FindPwdTask().execute(new String[] { userName, newPwd });
			}
		}
	}

	/**
	 * setCancelable(false) keeps back presses from closing the dialog, so the only way out is the
	 * confirm button, which dismisses it and calls gotoLogin.
	 */
	private void showRevisePwdSuccess(String responseInfo) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("重置登录密码成功");
		alertDialog.setIcon(R.drawable.msp_success);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoLogin();
			}
		});
		alertDialog.create().show();
	}

	/**
	 * LoginActivity is started without finish(), so this screen stays on the back stack beneath
	 * it.
	 */
	final void gotoLogin() {
		Intent loginAct = new Intent(this, LoginActivity.class);
		startActivity(loginAct);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * the dialog created in the first is cancelled in the last.
	 */
	class FindPwdTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(FindLoginPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> reqParams = new HashMap<String, Object>();
			reqParams.put("USRMP", params[0]);
			reqParams.put("NUSRPWD", params[1]);
			HashMap<String, Object> resultMap = ApiClient.postForMap(
					"https://pay.example/RMobPay/800006.xml", reqParams, null);
			return resultMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The dialog is cancelled before any branching, so it closes on success, on error and
			// on a null result alike; a null result shows no message at all.
			dialog.cancel();
			if (result != null) {
				// Calling equals on the constant means a missing RSPCOD falls through to the error
				// toast instead of throwing.
				if ("000000".equals(result.get("RSPCOD"))) {
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				} else {
					Toast.makeText(FindLoginPwdActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
