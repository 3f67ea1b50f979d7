/*
 * Screen for changing the login password. submit checks the current password, the new password and
 * its confirmation, in that order. It stops at the first failure with a toast or a T.ss message,
 * then runs ReviseLoginPwdTask. The task shows a progress dialog, posts both passwords to the
 * server off the UI thread and reads RSPCOD from the reply. "000000" opens a non-cancelable
 * success dialog whose button starts LoginActivity. "099990" calls checkLogin, and any other code
 * shows RSPMSG. A null reply only closes the progress dialog.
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

public class ReviseLoginPwdActivity extends BaseActivityWithKeyBoard {
	private IJMInputEditText etCurrentPwd;
	private IJMInputEditText etNewPwd;
	private IJMInputEditText etNewPwdAgain;
	private String userName;
	private CommonTitleBar title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_login_pwd);
		initView();
	}

	private void initView() {
		title = (CommonTitleBar) findViewById(R.id.titlebar_reviselogin_pwd);
		title.setActName("修改登录密码").setCanClickDestory(this, true);
		etCurrentPwd = (IJMInputEditText) findViewById(R.id.et_revise_pwd_current_pwd);
		etNewPwd = (IJMInputEditText) findViewById(R.id.et_revise_pwd_new_pwd);
		etNewPwdAgain = (IJMInputEditText) findViewById(R.id.et_revise_pwd_new_pwd_again);

		findViewById(R.id.btn_revise_login_pwd_submit).setOnClickListener(new SubmitClickListener(this));
	}

	final void submit() {
		String cPwd = etCurrentPwd.getKeyboardText();
		// Null and empty input are both rejected; the second null test is redundant but harmless.
		if (cPwd == null || (cPwd != null && cPwd.equals(""))) {
			Toast.makeText(ReviseLoginPwdActivity.this, "请输入旧密码",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The current password must also pass the same format rule as the new one, and both
		// failures show the pwd_limit text.
		if(!ExpresssoinValidateUtil.isPassword(cPwd)){
			T.ss(getString(R.string.pwd_limit));
			return;
		}
		String nPwd = etNewPwd.getKeyboardText();
		if (nPwd == null || (nPwd != null && nPwd.equals(""))) {
			Toast.makeText(ReviseLoginPwdActivity.this, "请输入新密码",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ExpresssoinValidateUtil.isPassword(nPwd)){
			T.ss(getString(R.string.pwd_limit));
			return;
		}
		String nPwdAw = etNewPwdAgain.getKeyboardText();
		// nPwd is non-null here, so a null confirmation simply compares unequal and is rejected.
		if (!nPwd.equals(nPwdAw)) {
			Toast.makeText(ReviseLoginPwdActivity.this, "新登录密码二次输入不一致",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// This check runs only after format and confirmation pass, so the user sees it last.
		if (nPwd.equals(cPwd)) {
			T.ss("新登录密码不能与原密码相同");
			return;
		}
		// The parameter order is fixed: doInBackground reads params[1] as the current password and
		// params[2] as the new one.
		new ReviseLoginPwdTask().execute(userName, cPwd, nPwd);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread, so the dialog is only touched on the UI thread.
	 */
	class ReviseLoginPwdTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(ReviseLoginPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> entityMap = new HashMap<String, Object>();
			// The account key comes from the "username" shared preference when the request is
			// built.
			entityMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			entityMap.put("USRPWD", params[1]);
			entityMap.put("NUSRPWD", params[2]);
			return ApiClient.postForMap("https://pay.example/RMobPay/800005.xml", entityMap, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The progress dialog is closed before the result is examined, so it also goes away
			// when the request returns null.
			dialog.cancel();
			if (result != null) {
				// Putting the constant first means a missing RSPCOD counts as not successful
				// instead of throwing.
				if ("000000".equals(result.get("RSPCOD"))) {
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				} else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					Toast.makeText(ReviseLoginPwdActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	private void showRevisePwdSuccess(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("修改登录密码成功");
		builder.setIcon(R.drawable.msp_success);
		// Because the dialog cannot be cancelled, the user can only leave it through the button
		// that opens the login screen.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new LoginAgainListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Static nested listeners hold an explicit activity reference instead of capturing the outer
	 * instance implicitly.
	 */
	static class SubmitClickListener implements View.OnClickListener {
		SubmitClickListener(ReviseLoginPwdActivity reviseLoginPwdActivity) {
			this.activity = reviseLoginPwdActivity;
		}

		final ReviseLoginPwdActivity activity;

		@Override
		public void onClick(View v) {
			activity.submit();
		}
	}

	static class LoginAgainListener implements DialogInterface.OnClickListener {
		LoginAgainListener(ReviseLoginPwdActivity reviseLoginPwdActivity) {
			this.activity = reviseLoginPwdActivity;
		}

		final ReviseLoginPwdActivity activity;

		@Override
		public void onClick(DialogInterface dialog,
				int which) {
			dialog.dismiss();
			// Starts LoginActivity with no intent flags and does not finish this activity.
			Intent intent = new Intent(activity, LoginActivity.class);
			activity.startActivity(intent);
		}
	}
}
