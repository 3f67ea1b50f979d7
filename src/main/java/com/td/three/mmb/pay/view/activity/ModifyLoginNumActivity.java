/*
 * Lets a merchant change the phone number they log in with: it validates the form, requests a
 * verification code for the new number, and submits the change on a background task. The old
 * number is prefilled from PayConstants.userMobile, checked against that same value on submit, and
 * overwritten with the new number once the server returns 000000. The merchant number comes from
 * the launching Intent and is sent as the last request field. A verification code must be
 * requested through btn_checkno before submit can pass its checks, and a change reason must be
 * picked from the action sheet.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.ExpresssoinValidateUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.ActionSheet;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.ShowDialog;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改绑定的手机号码
 */
public class ModifyLoginNumActivity extends FragmentActivity implements View.OnClickListener {

	private EditText et_merchantno;// 商户号
	private TextView edt_oldNum;// 原登录号
	private EditText edt_newNum;// 新登录号
	private EditText et_idcard;// 身份证号
	private IJMInputEditText edt_pay_pwd;// 支付密码

	TextView txv_modify_reson;// 修改原因
	/**
	 * Stays -1 until an action-sheet option is picked, then holds 0, 1 or 2; submit refuses to run
	 * while it is -1.
	 */
	int reason = -1;// 修改原因
	String modifyReason;// 修改原因
	private Button btn_checkno;// 验证码
	private EditText et_checkno;// 验证码输入框
	private Button btn_submit;// 提交

	/**
	 * These fields are refilled from the inputs on every click, and ModifyLoginNumTask reads
	 * newNum again when its result arrives.
	 */
	private String newNum;// 新登录号
	private String oldNum;// 原登录号
	private String paypwd;// 支付密码
	private String idcard;// 身份证号
	private String checkno;// 验证码
	/**
	 * Filled from the CUST_ID extra in initdata and passed as the seventh task parameter.
	 */
	private String merchantno;// 商户号
	private String phone;// 登录号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_login_num);
		// initView must run before initdata, because initdata writes into et_merchantno, which
		// initView looks up.
		initView();
		setTheme(R.style.ActionSheetStyleIOS7);
		initdata();

	}

	private void initView() {
		et_merchantno = (EditText) findViewById(R.id.merchantno);
		edt_oldNum = (TextView) findViewById(R.id.edt_oldNum);
		et_idcard = (EditText) findViewById(R.id.idcard);
		edt_pay_pwd = (IJMInputEditText) findViewById(R.id.edt_pay_pwd);
		edt_newNum = (EditText) findViewById(R.id.edt_newNum);

		et_checkno = (EditText) findViewById(R.id.checkno);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		txv_modify_reson = (TextView) findViewById(R.id.txv_modify_reson);
		txv_modify_reson.setOnClickListener(this);
		btn_checkno = (Button) findViewById(R.id.btn_checkno);
		btn_checkno.setOnClickListener(this);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_getnum);
		titleBar.setActName("登录号修改").setCanClickDestory(this, true);

		// submit compares the old-number field with this same global, so the prefilled value
		// always passes that check.
		edt_oldNum.setText(PayConstants.userMobile);

	}

	private void initdata() {

		Intent intent = getIntent();
		merchantno = intent.getStringExtra("CUST_ID");
		phone = intent.getStringExtra("CUST_LOGIN");
		et_merchantno.setText(merchantno);
		// Disabled so the merchant number stays the value supplied by the caller.
		et_merchantno.setEnabled(false);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txv_modify_reson:
			showActionSheet();
			break;
		case R.id.btn_checkno:
			getVerify();
			break;
		case R.id.btn_submit:
			modifyLoginNumSubmit();
			break;
		}
	}

	/**
	 * 登录号修改提交
	 */
	private void modifyLoginNumSubmit() {

		// The checks below run in order, and only the first failure shows a toast.
		oldNum = edt_oldNum.getText().toString();
		newNum = edt_newNum.getText().toString();
		paypwd = edt_pay_pwd.getKeyboardText();
		idcard = et_idcard.getText().toString();
		checkno = et_checkno.getText().toString();

		if (StringUtils.isEmpty(oldNum)) {
			Toast.makeText(this, "请输入原登录号", Toast.LENGTH_SHORT).show();
		} else if (!oldNum.equals(PayConstants.userMobile)) {
			Toast.makeText(this, "原登录号错误", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(newNum)) {
			Toast.makeText(this, "请输入新登录号", Toast.LENGTH_SHORT).show();
		} else if (newNum.length() < 11) {
			Toast.makeText(this, "新登录号错误", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(paypwd)) {
			Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
		} else if (!ExpresssoinValidateUtil.isPassword(paypwd)) {
			Toast.makeText(this, getString(R.string.pay_pwd_limit), 0).show();
		} else if (StringUtils.isEmpty(idcard)) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// A non-empty return is the error text to show, and an empty return means the ID
				// number passed; if the check throws, flow continues to the reason check.
				String idcardCheck = Checkingroutine.IDCard.IDCardValidate(idcard);
				if (!StringUtils.isEmpty(idcardCheck)) {
					Toast.makeText(this, idcardCheck, Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (reason == -1) {
				Toast.makeText(this, "请选择修改原因", Toast.LENGTH_SHORT).show();
			} else if (StringUtils.isEmpty(checkno)) {
				Toast.makeText(this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
			} else {
				ModifyLoginNumTask modifyLoginNumTask = new ModifyLoginNumTask();
				// The order here must match the indices read in doInBackground; for example,
				// reason 2 becomes "2" and is sent as ALTER_TYPE.
				modifyLoginNumTask.execute(reason + "", oldNum, newNum, paypwd, idcard, checkno, merchantno);
			}
		}
	}

	/**
	 * 验证码获取
	 */
	private void getVerify() {
		newNum = edt_newNum.getText().toString();
		// Uses the same empty and length rules as submit, so a code is only requested for a number
		// that submit would also accept.
		if (StringUtils.isEmpty(newNum)) {
			Toast.makeText(this, "请输入新登录号", Toast.LENGTH_SHORT).show();
		} else if (newNum.length() < 11) {
			Toast.makeText(this, "新登录号错误", Toast.LENGTH_SHORT).show();
		} else {
			GetVerifyTask getVerifyTask = new GetVerifyTask();
			// The second argument is an empty string, sent as RANDOM.
			getVerifyTask.execute(newNum, "");
			Common.timing(btn_checkno);
		}

	}

	public void showActionSheet() {
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("手机丢失", "原手机号码停用", "其他原因")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// Each index sets both the label and reason; any other index leaves reason
						// unchanged.
						switch (index) {
						case 0:
							txv_modify_reson.setText("手机丢失");
							reason = 0;
							break;
						case 1:
							txv_modify_reson.setText("原手机号码停用");
							reason = 1;
							break;
						case 2:
							txv_modify_reson.setText("其他原因");
							reason = 2;
							break;
						default:
							modifyReason = "";
							break;
						}
					}

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}
				}).show();

	}

	/**
	 * 获取验证码
	 */
	class GetVerifyTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			System.out.println("params[0]---->" + params[0]);
			// The response map is handed to onPostExecute on the UI thread.
			return ApiClient.postForMap("https://api.example/RMobPay/800000.xml", map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> map) {
			// A null response shows nothing; otherwise the server's RSPMSG is toasted.
			if (null != map) {
				if ("000000".equals(map.get("RSPCOD"))) {
					Toast.makeText(ModifyLoginNumActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ModifyLoginNumActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}
	}

	/**
	 * 登录号修改
	 */
	class ModifyLoginNumTask extends AsyncTask<String, android.R.integer, Map<String, Object>> {

		/**
		 * Shown in onPreExecute as non-cancelable, so the user cannot dismiss it during the
		 * request; it is cancelled first thing in onPostExecute.
		 */
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(ModifyLoginNumActivity.this);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// USRMP is the stored mobile rather than the typed old number; the submit checks
			// already required the two to be equal.
			map.put("USRMP", PayConstants.userMobile);
			map.put("ALTER_TYPE", params[0]);
			map.put("OLDLOGIN", params[1]);
			map.put("NEWLOGIN", params[2]);
			map.put("PAYPWD", params[3]);
			map.put("CREDNO", params[4]);
			map.put("VERIFYNUM", params[5]);
			// params[6] is the merchant number from initdata.
			map.put("G_RANDOM", params[6]);
			return ApiClient.postForXmlMap("https://api.example/RMobPay/changeLoginPhone.xml", map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			dialog.cancel();
			if (null != map) {
				if ("000000".equals(map.get("RSPCOD"))) {
					// Updates the global so later screens and the next visit here see the new
					// number; the user is then sent to LoginActivity with status 1 after
					// confirming.
					PayConstants.userMobile = newNum;
					new SweetAlertDialog(ModifyLoginNumActivity.this,
							2).setTitleText("提示").setContentText("登录号修改成功").setConfirmText("确认")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									 ModifyLoginNumActivity.this.finish();
									 Intent intent = new Intent(ModifyLoginNumActivity.this, LoginActivity.class);
									 intent.putExtra("status",1);
									 startActivity(intent);
								}
							})
							.show();
				} else if("099990".equals(map.get("RSPCOD"))){


					// For this code, the activity goes straight to LoginActivity with status 1,
					// without the success dialog and without updating userMobile.
					ModifyLoginNumActivity.this.finish();
					Intent intent = new Intent(ModifyLoginNumActivity.this, LoginActivity.class);
					intent.putExtra("status",1);
					startActivity(intent);

				} else {
					// Any other response code only shows the server message and leaves the form as
					// it is for another try.
					Toast.makeText(ModifyLoginNumActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}
	}
}
