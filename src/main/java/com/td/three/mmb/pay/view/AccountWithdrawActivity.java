/*
 * Runs the screen where the signed-in user withdraws balance to their bank card. onCreate starts
 * two parallel requests: queryBank fills the card fields and the notes, and queryBalance fills
 * PayConstants and the balance views. It also starts a location client that keeps the first city
 * it reports. Leaving the amount field, or tapping the fee view, runs LoanFeeAsync, which fetches
 * the fee and the split amounts and shows the net payout. Confirm validates the amount and pay
 * password, then isSamePassword and, unless a fee query already finished, confirmData run before
 * WithdrawTask, which posts the stored fields and routes on the response code.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.ExpresssoinValidateUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 账户提现
 */
public class AccountWithdrawActivity extends BaseActivityWithKeyBoard implements View.OnClickListener, AMapLocationListener {

	/**
	 * Fee and split amounts from the most recent fee response. LoanFeeAsync and confirmData both
	 * overwrite them, and WithdrawTask sends poundage, clear and noclear; tfee is only stored.
	 */
	String poundage;
	String tfee;
	String cardNo;
	String clear;
	String noclear;
	/**
	 * Set by queryBank from BANKCODE and sent by WithdrawTask as GETBANKCODE; it stays null until
	 * that response arrives.
	 */
	String bankcode;
	TextView tv_balance;
	TextView tv_detail;
	EditText etWithdrawMoney;
	/**
	 * Set to true when any LoanFeeAsync finishes, whether or not it succeeded; the continue path
	 * of the initial-password dialog then submits without refetching fees.
	 */
	boolean done = false;
	private EditText et_account_money;
	private TextView tv_cash;
	private IJMInputEditText etPaypwd;
	private TextView tv_t1;
	private EditText etAccountName;
	private TextView tv_t0;
	private TextView tv_notes;
	private EditText etExplain;
	private TextView tvBankCardNo;

	/**
	 * 自动定位
	 */
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Written by whichever location callback reports a city and sent as CITYGPS; it is null until
	 * one does.
	 */
	private String city;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * cname and bankCardNo are filled by queryBank, and WithdrawTask reads them as they stand at
	 * submit time.
	 */
	String cname;
	String bankCardNo;
	String userName;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.account_withdraw);
		// Read once here; the request builders re-read "username" from shared preferences
		// themselves.
		userName = AppContext.sharedPref.getSharePrefString("username");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initView();
		// Both queries are asynchronous, so their responses may arrive in either order; each fills
		// its own fields.
		queryBank();
		queryBalance();
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("gcj02"); // 返回的定位结果使用gcj02坐标系
		// Requests repeat every 1000 ms until MyLocationListener receives a city and stops the
		// client.
		option.setScanSpan(1000); // 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false); // 返回的定位结果不包含手机机头的方向

		option.setAddrType("all");// 返回的定位结果包含地址信息

		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		mLocationClient.start();// 启动定位
	}

	/**
	 * Requests network-only location updates every 2000 ms or 15 m, with GPS disabled; results go
	 * to onLocationChanged(AMapLocation).
	 */
	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance((Activity) this);
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData("lbs", 2000, 15, this);
	}

	private void initView() {
		CommonTitleBar titlebarWithdraw = (CommonTitleBar) findViewById(R.id.titlebar_withdraw);
		titlebarWithdraw.setActName("账户提现").setCanClickDestory(this, true);
		tv_balance = (TextView) findViewById(R.id.tv_balance_total);
		tv_detail = (TextView) findViewById(R.id.tv_balance_detail);
		etWithdrawMoney = (EditText) findViewById(R.id.et_account_withdraw_money);
		etPaypwd = (IJMInputEditText) findViewById(R.id.et_account_withdraw_pay_pwd);
		et_account_money = (EditText) findViewById(R.id.et_account_money);
		tv_notes = (TextView) findViewById(R.id.notes);

		findViewById(R.id.btn_account_withdraw_confirm).setOnClickListener(this);
		findViewById(R.id.tv_loan_money).setOnClickListener(this);
		etWithdrawMoney.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Fees are fetched only when focus leaves the field, after the same format checks
				// that the confirm button uses.
				if (!hasFocus) {
					String money = StringUtils.toString(etWithdrawMoney.getText()).trim();
					if (TextUtils.isEmpty(money)) {
						T.ss("请输入提现金额");
						return;
					}
					// The empty check above guarantees at least one character here; amounts such
					// as "12." or "1.2.3" are rejected.
					if (money.substring(money.length() - 1).equals(".") || StringUtils.countStr(money, ".") > 1) {
						T.ss("请输入有效金额");
						return;
					}
					// doInBackground reads only params[0], so the name, "" and "first" arguments
					// do not change the request.
					new LoanFeeAsync().execute(money, userName, "", "first");
				}
			}
		});
	}

	/**
	 * Keeps the first non-null city and stops the client; a null location is only logged, and the
	 * client keeps polling.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			/**
			 * 获得位置
			 */
			if (location != null) {
				if (location.getCity() != null) {
					city = location.getCity();
					mLocationClient.stop();
				}
			} else {
				Log.d("register", "自动定位失败---");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_account_withdraw_confirm:
				String money = StringUtils.toString(etWithdrawMoney.getText()).trim();
				if (money == null || (money != null && money.equals(""))) {
					Toast.makeText(AccountWithdrawActivity.this, "请输入提现金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// Rejects an amount ending in a dot or holding two dots, as in the focus check.
				if (money.substring(money.length() - 1).equals(".") || StringUtils.countStr(money, ".") > 1) {
					T.ss("请输入有效金额");
					return;
				}

				// The pay password comes from the secure input view's own keyboard buffer, not
				// from getText.
				String payPwd = etPaypwd.getKeyboardText();
				if (payPwd == null || (payPwd != null && payPwd.equals(""))) {
					Toast.makeText(AccountWithdrawActivity.this, "请输入支付密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// PayConstants.cash is set by queryBalance. If either value fails to parse, the
				// exception is swallowed and the remaining checks run. For example, "150" against
				// a cash value of "100" stops with a toast.
				try {
					if (Double.parseDouble(money) > Double.parseDouble(PayConstants.cash)) {
						T.showCustomeShort(AccountWithdrawActivity.this, "可用余额不足");
						return;
					}
				} catch (NumberFormatException e1) {

				}
				String amountMoney = etWithdrawMoney.getText().toString().trim();

				// The utility decides the allowed format; the toast text says at least 1 yuan.
				if (!ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(amountMoney)) {
					Toast.makeText(AccountWithdrawActivity.this, "请输入正确的提现金额,至少1元", Toast.LENGTH_SHORT).show();
					return;
				}
				// Submission continues asynchronously from here; the click handler returns before
				// any server answer.
				isSamePassword(money,payPwd,amountMoney);
				break;
			case R.id.tv_loan_money:
				/** 计算提现手续费 **/
				String withdrawMoney = etWithdrawMoney.getText().toString().trim();

				// Same format check as confirm, before the fee request.
				if (!ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(withdrawMoney)) {
					Toast.makeText(AccountWithdrawActivity.this, "请输入正确的提现金额,至少1元", Toast.LENGTH_SHORT).show();
					return;
				}

				new LoanFeeAsync().execute(withdrawMoney, userName, "");
				break;

		}
	}

	/**
	 * Posts the entered pay password with the user name. An RSPCOD of "000000" opens a dialog
	 * offering a password change or continuing; any other code goes straight to confirmData. An
	 * unparsable body is only printed, and network failure leaves the screen unchanged.
	 */
	private void isSamePassword(final String money,final String payPwd,final String amountMoney) {
		HashMap<String, Object> request = new HashMap<String,Object>();
		request.put("PAYPWD", payPwd);
		request.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(AccountWithdrawActivity.this, "https://pay.example/RMobPay/isSamePassword.xml", request, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					// Concatenating with "" turns a missing code into the string "null", so it
					// falls to the else branch.
					String rspcod = map.get("RSPCOD") + "";
					if ("000000".equals(rspcod)) {
						// 是初始密码
						new SweetAlertDialog(AccountWithdrawActivity.this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText("支付初始密码未修改，是否修改")
								.setConfirmText("修改密码")
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										Intent intent = new Intent(AccountWithdrawActivity.this,
												RevisePayPwdActivity.class);
										// CLEAR_TOP reuses an existing RevisePayPwdActivity in the
										// task instead of stacking another.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}).setCancelText("继续提现")
								.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										// When a fee query has already finished, the stored fee
										// fields are reused and confirmData's second fee request
										// is skipped.
										if (done) {
											new WithdrawTask().execute("3", userName, payPwd, "", "", bankCardNo, money, "");
										} else {
											confirmData(money, payPwd, amountMoney);
										}

									}
								}).show();
					} else {

						confirmData(money, payPwd, amountMoney);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
		});
	}

	/**
	 * Fetches fees from the same endpoint as LoanFeeAsync, with the callback API, stores them in
	 * the shared fields and then starts WithdrawTask. Any other RSPCOD, a parse error or a network
	 * failure ends silently without submitting.
	 */
	final void confirmData(final String money, final String payPwd, final String amountMoney) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("txAmt", amountMoney);
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		map.put("PAYMENT_APP_TYPE", "1");
		HttpRequests.post(this, "https://pay.example/RMobPay/800039.xml", map, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Map<String, Object> map;
				try {
					map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));

					if ("000000".equals(map.get("RSPCOD"))) {
						poundage = map.get("LOANFEE") + "";
						tfee = map.get("TFEE") + "";
						clear = map.get("CLEARAMT") + "";
						noclear = map.get("NOCLEARAMT") + "";
						// "null" arises from concatenating a missing LOANFEE with "", so both
						// cases default to "0.00".
						if ("null".equals(poundage) || "".equals(poundage)) {
							poundage = "0.00";
						}
						// WithdrawTask reads indices 0, 1, 2, 6 and 7; the bank values come from
						// fields, so indices 3 to 5 are not read.
						new WithdrawTask().execute("3", userName, payPwd, "", "", bankCardNo, money, "");
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Computes the fee for params[0] and shows the fee and the net payout. It always sets done
	 * when it finishes.
	 */
	class LoanFeeAsync extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private String mark = "";

		@Override
		protected void onPreExecute() {
			showLoadingDialog("正在计算手续费...");
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("txAmt", params[0]);
			map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			map.put("T_TYPE", "");
			map.put("PAYMENT_APP_TYPE", "1");
			// Only the listed keys are extracted, besides RSPCOD and RSPMSG, which onPostExecute
			// reads; a null map is handled there as a network error.
			map = ApiClient.postForMap("https://pay.example/RMobPay/800039.xml", map, new String[] { "LOANFEE", "TFEE", "CLEARAMT", "NOCLEARAMT" });
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (null != result) {
				if ("000000".equals(result.get("RSPCOD"))) {
					poundage = result.get("LOANFEE") + "";
					tfee = result.get("TFEE") + "";
					clear = result.get("CLEARAMT") + "";
					noclear = result.get("NOCLEARAMT") + "";
					if ("null".equals(poundage) || "".equals(poundage)) {
						poundage = "0.00";
					}

					((TextView)AccountWithdrawActivity.this.findViewById(R.id.tv_loan_money)).setText("￥"+poundage);


					// The net is recomputed from the field's current text, rounded to cents. For
					// example, 100.00 minus a fee of 2.50 gives round(9750.0) = 9750, then 97.5,
					// which is shown as "97.5".
					double amount = Math.round((Double.parseDouble(etWithdrawMoney.getText().toString())
									- Double.parseDouble(poundage))
									* 100)
							/ 100.0;// 四舍五入提现额
					String resultString = "";
					// A non-positive net shows "0"; for example, an amount of 1.00 with a fee of
					// 2.00 gives -1.0.
					if (amount <= 0.0) {
						resultString += "0";
					} else {
						resultString += amount;
					}
					et_account_money.setText(resultString);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();

				} else {
					Toast.makeText(AccountWithdrawActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountWithdrawActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
			dismissLoadingDialog();
			// Set even after an error or a null result, so the confirm path may later reuse fee
			// fields that are still null.
			done = true;
		}

	}

	/**
	 * 提现
	 */
	class WithdrawTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

		/**
		 * A modal progress dialog shown for the whole request; keylistener stops the back key from
		 * closing it.
		 */
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(AccountWithdrawActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(keylistener);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Key names are sent exactly as the server expects them, including the mixed-case
			// "PRdORDTYPE".
			map.put("PRdORDTYPE", params[0]);
			map.put("USRMP", params[1]);
			map.put("PAYPWD", params[2]);
			// These three come from queryBank, not from the task's parameters.
			map.put("BANKPAYUSERNM", cname);
			map.put("GETBANKCODE", bankcode);
			map.put("BANKPAYACNO", bankCardNo);
			map.put("TXAMT", params[6]);
			map.put("FILED", params[7]);

			// Values from the last fee response, whether written by LoanFeeAsync or confirmData.
			map.put("NOCLEARAMT", noclear);
			map.put("CLEARAMT", clear);
			map.put("FEEAMT", poundage);
			// May be null when no location callback has delivered a city yet.
			map.put("CITYGPS", city);
			map.put("PAYMENT_APP_TYPE", "1");

			map.put("IS_LOST_ORDER", "1");
			map = ApiClient.postForMap("https://pay.example/RMobPay/800015.xml", map, new String[] { "PAYORDNO", "FLOR_TIME",
					"TXAMT", "OF_TITL", "OF_CONT", "FILED" });
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The progress dialog is closed first on every path; a null result shows nothing
			// further.
			dialog.cancel();
			if (null != result) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// showMsg opens the result screen and finishes this activity.
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				} else if ("02037".equals(result.get("RSPCOD"))) {
					// RSPCOD "02037" only shows the server message with a dismiss button, and the
					// form stays open.
					new SweetAlertDialog(AccountWithdrawActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示").setContentText(result.get("RSPMSG").toString())
							.setConfirmText("知道了").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
								}
							}).show();
				} else if ("02038".equals(result.get("RSPCOD"))) {
					// RSPCOD "02038" offers to open TexbillActivity, which also finishes this
					// screen; "知道了" just closes the dialog.
					new SweetAlertDialog(AccountWithdrawActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText(result.get("RSPMSG").toString())
							.setConfirmText("提交材料")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									startActivity(new Intent(AccountWithdrawActivity.this, TexbillActivity.class));
									finish();
								}
							}).setCancelText("知道了")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();

								}
							}).show();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();

				} else {

					// 提现额度受限时提示认证
					if (result.get("FILED") != null) {
						// equals is called on the stored object, so only a value equal to the
						// string "limit" matches.
						String filed = result.get("FILED").equals("limit") ? "limit" : "";
						if (filed.equals("limit")) {
							new SweetAlertDialog(AccountWithdrawActivity.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("提示").setContentText(result.get("RSPMSG").toString())
									.setConfirmText("立即认证").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(AccountWithdrawActivity.this,
											BankAuthenticateActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).setCancelText("暂不认证").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									// Declining the authentication prompt also closes this screen.
									finish();
								}
							}).show();
							// Returning skips the generic showMsg below, so the dialog stays on
							// screen.
							return;
						}
					}
					// Any other code goes to the result screen with the server's code and message,
					// and this screen finishes.
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Platform LocationListener callbacks are left empty; only the AMapLocation overload acts.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			// Only an error code of 0 counts as a fix; otherwise updates continue.
			if (aLocation.getAMapException().getErrorCode() == 0) {
				if (aLocation.getCity() != null) {
					city = aLocation.getCity();
				}
				// Shows the stored city, which keeps its previous value when this fix has none.
				T.ss(city);

				if (null != mLocationManagerProxy) {
					// Stops further updates after the first successful fix.
					mLocationManagerProxy.removeUpdates(this);
				}
			}
		}
	}

	private void showMsg(String code, String msg) {
		// Passes the response code and message to ShowMsgActivity; finish() removes this form from
		// the back stack.
		final Intent intent = new Intent(AccountWithdrawActivity.this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending HttpRequests posted with this activity as their context, then stops the
		// location client.
		HttpRequests.cancelRequests(AccountWithdrawActivity.this);
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	/**
	 * 查询余额
	 */
	private void queryBalance() {
		// Results go into static PayConstants fields that other code can read; onClick compares
		// the amount against PayConstants.cash.
		HashMap<String, Object> map = new HashMap<>();
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay.example/RMobPay/800013.xml", map, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					if (map != null && "000000".equals(map.get("RSPCOD"))) {
						PayConstants.cash = StringUtils.toString(map.get("CASH"));
						PayConstants.balance = StringUtils.toString(map.get("BALANCE"));
						PayConstants.clearAmount = StringUtils.toString(map.get("CLEARAMT"));
						PayConstants.noClearAmount = StringUtils.toString(map.get("NOCLEARAMT"));

						PayConstants.t0Amount = StringUtils.toString(map.get("T0_AMT"));
						PayConstants.t1Amount = StringUtils.toString(map.get("T1_AMT"));
						// 可提现余额
						tv_balance.setText(PayConstants.cash);
						tv_detail.setText("已到账余额:" + PayConstants.clearAmount + "|" + "未到账余额:" + PayConstants.noClearAmount);
						if (!TextUtils.isEmpty(PayConstants.clearAmount) && !TextUtils.isEmpty(PayConstants.noClearAmount)) {
							try {
								// For example, "80.5" and "19.5" sum to 100.0, and "%.2f" makes
								// the hint "可用余额: 100.00 元".
								BigDecimal sum = BigDecimal.valueOf(Double.valueOf(PayConstants.clearAmount)).add(
										BigDecimal.valueOf(Double.valueOf(PayConstants.noClearAmount)));
								// 可提现金额
								etWithdrawMoney.setHint("可用余额: " + String.format("%.2f", sum) + " 元");
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
		});
	}

	// 查询持卡人信息
	private void queryBank() {
		// Loads the card holder's bank details into fields for WithdrawTask and builds the notes
		// from the same response.
		HashMap<String, Object> map = new HashMap<>();
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay.example/RMobPay/800025.xml", map, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A null body is ignored, and dismissLoadingDialog still runs in onFinish.
				if (responseBody != null) {
					Map<String, Object> map;
					try {
						map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					} catch (DocumentException e) {
						e.printStackTrace();
						return;
					}
					if (map.get("RSPCOD").equals("000000")) {
						try {
							// The raw body is parsed a second time to get the repeated card
							// entries with the listed keys.
							ListEntity list = ApiClient.parseToEntity(new String(responseBody), new String[] {
									"BANKCODE", "ACCOUNT_NAME", "BANKCARDNO", "BANKNOTYPE", "BANKNAME" });

							setNotes(map);

							if (list != null && list.getList() != null) {
								// Only the first card entry is used.
								HashMap<String, Object> bankInfo = (HashMap<String, Object>) list.getList().get(0);

								cardNo = toS(bankInfo.get("BANKCARDNO"));
								bankCardNo = cardNo;
								bankcode = toS(bankInfo.get("BANKCODE"));
								cname = toS(bankInfo.get("ACCOUNT_NAME"));

							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (map.get("RSPCOD").equals("099990")) {
						// RSPCOD "099990" is handed to checkLogin, as in the other handlers.
						checkLogin();
					} else {
						T.showCustomeShort(AccountWithdrawActivity.this, "数据错误");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Shows the error's message; a failure with no Throwable shows nothing.
				if (error != null) {
					T.showCustomeShort(AccountWithdrawActivity.this, "网络错误:" + error.getMessage());
				}
			}
		});
	}

	protected void setNotes(Map<String, Object> map) {
		// Builds the tips from TIMEPAYTYPE, CASON and CASOFF in the bank query response; each of
		// them must be present, because toString is called on it.
		String notes = "温馨提示：\n" + "1、提款到账类型:" + map.get("TIMEPAYTYPE").toString() + ",提款时间为:"
				+ map.get("CASON").toString() + "至" + map.get("CASOFF").toString() + "\n"
				+ "2、支付密码默认与初始密码一致，请进入用户中心/密码管理中修改\n";
		// The third tip is added only when PAYMENT_APP_TYPE_MSG is present and not empty.
		if (map.get("PAYMENT_APP_TYPE_MSG") != null && !"".equals(map.get("PAYMENT_APP_TYPE_MSG").toString())) {
			notes += "3、" + map.get("PAYMENT_APP_TYPE_MSG").toString();
		}
		tv_notes.setText(notes);
	}

	final String toS(Object obj) {
		// Turns missing response values into "" rather than the string "null".
		return obj == null ? "" : obj.toString();
	}

	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consumes the first back-key event, so the submit progress dialog cannot be closed
			// with back; all other key events pass through.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				return true;
			} else {
				return false;
			}
		}
	};

}
