/*
 * Drives the confirmation screen for a bank-card payment described by an Order passed in the
 * launching intent. The screen collects the cardholder's mobile number, and in some modes the card
 * PIN, then posts the payment on a background task. The response code selects a success, re-login
 * or failure dialog. On success, the settlement fields in the response decide what follows:
 * uploading a pending bank-card or credit-card authentication image, submitting an
 * instant-settlement request, prompting card verification, or returning to the main tab. Flow
 * state is shared through static PayConstants fields (currentStep, paymentAppType, authImage,
 * creditAuthImg, authStatus, payTipPending) and through instance fields that the task fills in
 * before the dialogs read them. A location client started in onCreate stores a city that is sent
 * with the payment.
 */
package com.td.three.mmb.pay.swing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import android.util.Log;
import com.td.three.mmb.pay.bank.UploadSignActivity;
import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.PinDes;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.ResetSecretKeyActivity;
import com.td.three.mmb.pay.view.BankCardVerifedActivity;
import com.td.three.mmb.pay.view.BankVerifedInfoActivity;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.CreditcardVerifedInfoActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog.OnSweetClickListener;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Also serves as the click listener for the pay button and as the AMap location listener, so its
 * callbacks write the same city field that the Baidu listener fills.
 */
public class PayByCardConfirmActivity extends BaseActivity implements
		View.OnClickListener, AMapLocationListener {

	private TextView tvCardNo;
	private EditText etPwd;
	/**
	 * Comes from the "data" extra and is read directly by initView and by the pay task. It must be
	 * present, because initView dereferences it without a check.
	 */
	Order order;
	private String cardNo;
	private String orderMoney;
	private String orderNo;
	private String trmmodno;
	private String tratyp;
	private String track2;
	private String track3;
	/**
	 * Starts as the "PINBLK" extra, is replaced by the typed PIN in query-balance mode, and is
	 * replaced by the encrypted PIN block in BBPos mode. The task sends it as PINBLK whenever it
	 * is non-empty.
	 */
	private String payPwd;
	private String randomNum;
	private String userName;
	Button btnPay;
	private String mobile;
	private EditText mobileEdit;
	private String encTrackData;
	private String rateType;
	private String period;
	private String payType;
	private String DCdata;
	private String ICnumber;
	private String encbatch;
	private LinearLayout pwdLayout;
	private LinearLayout bankLayout;
	/**
	 * "ACTION_QUERY_BALANCE" makes a typed PIN mandatory; "ACTION_BALANCE" hides the bank and PIN
	 * rows; any other value leaves the layout unchanged.
	 */
	private String action;
	/**
	 * When this equals "BBPos", the typed PIN is encrypted with the application's PIN key before
	 * it is sent.
	 */
	private String bbpos;
	/**
	 * Written by whichever location callback first reports a city, and sent as CITYGPS. It is
	 * still null if no fix has arrived when the payment task runs.
	 */
	private String city;
	/**
	 * Assigned only in init(), and the AMap callback checks it for null before removing updates.
	 */
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_card_confirm);
		// The extras are read inside a try, so a failed read or cast shows a toast here and leaves
		// order unassigned.
		try {
			action = getIntent().getStringExtra("action");
			bbpos = getIntent().getStringExtra("bbpos");
			readCardNo = getIntent().getStringExtra("readCardNo");
			order = (Order) getIntent().getSerializableExtra("data");
		} catch (Exception e) {
			T.ss("数据异常，请重试.");
			e.printStackTrace();
		}
		// initData copies the raw extras used later by onClick; initView needs order and action,
		// which the block above sets, so both calls must come after it.
		initData();
		initView();
		// The Baidu client uses battery-saving mode, gcj02 coordinates, a 1000 ms scan interval
		// and address lookup, so getCity can be filled. MyLocationListener stops it after the
		// first city arrives, and onDestroy stops it as well.
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();// 定位参数对象
		// 定位参数设置
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
	}

	/**
	 * Asks AMap for network ("lbs") fixes every 2000 ms with a 15 m minimum move and GPS disabled;
	 * onLocationChanged(AMapLocation) removes the updates after the first successful fix.
	 */
	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData("lbs", 2000, 15, this);

	}

	private void initData() {
		// The user name is taken from the application object rather than from the intent.
		userName = ((AppContext) getApplicationContext()).getUserName();
		Intent intent = getIntent();
		// Any of these extras may be absent and so null; onClick turns each null into "" before it
		// hands the values to the task.
		track2 = intent.getStringExtra("track2");
		track3 = intent.getStringExtra("track3");
		tratyp = intent.getStringExtra("tratyp");
		orderNo = intent.getStringExtra("orderNo");
		payPwd = intent.getStringExtra("PINBLK");
		orderMoney = intent.getStringExtra("orderMoney");
		trmmodno = intent.getStringExtra("trmmodno");
		cardNo = intent.getStringExtra("cardNo");
		randomNum = intent.getStringExtra("randomNum");
		encTrackData = intent.getStringExtra("encTrackData");
		rateType = intent.getStringExtra("RATE_TYPE");
		DCdata = intent.getStringExtra("DCdata");
		ICnumber = intent.getStringExtra("ICnumber");
		period = intent.getStringExtra("PERIOD");
		payType = intent.getStringExtra("PAY_TYPE");
		encbatch = intent.getStringExtra("ENCBATCH");
	}

	private void initView() {
		bankLayout = (LinearLayout) findViewById(R.id.bank_layout);
		pwdLayout = (LinearLayout) findViewById(R.id.pwd_layout);
		tvCardNo = (TextView) findViewById(R.id.tv_pay_by_card_confirm_card_no);
		// This dereferences order, which is why the "data" extra must be present.
		tvCardNo.setText(order.getCardNo());
		btnPay = (Button) findViewById(R.id.btn_pay_by_card_confirm_pay);
		btnPay.setOnClickListener(this);
		etPwd = (EditText) findViewById(R.id.tv_pay_by_card_confirm_card_pwd);
		mobileEdit = (EditText) findViewById(R.id.tv_pay_order_show_order_phone);
		// The watcher is attached before the phone field is prefilled from the "username"
		// preference, so the prefilled text also passes through onTextChanged and enables the pay
		// button when it is exactly 11 characters long.
		mobileEdit.addTextChangedListener(watcher);
		mobileEdit.setText(AppContext.sharedPref.getSharePrefString("username"));
		TextView order_no = (TextView) findViewById(R.id.tv_pay_order_show_order_number);
		order_no.setText(order.getOrderNo());

		// Query-balance mode keeps every row visible; balance mode hides the bank and PIN rows.
		if ("ACTION_QUERY_BALANCE".equals(action)) {
		} else if ("ACTION_BALANCE".equals(action)) {
			bankLayout.setVisibility(View.GONE);
			pwdLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// In query-balance mode, the typed PIN replaces any PINBLK extra, and an empty field stops
		// the click with a toast.
		if ("ACTION_QUERY_BALANCE".equals(action)) {
			payPwd = etPwd.getText().toString().trim();
			if (TextUtils.isEmpty(payPwd)) {
				Toast.makeText(this, "请输入银行卡密码", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if ("ACTION_BALANCE".equals(action)) {
		}
		// In BBPos mode, the typed PIN is required. PinDes.pinResultMak is then called with the
		// fixed block string, the PIN key held by AppContext, an empty string and the PIN, and its
		// result becomes payPwd.
		if ("BBPos".equals(bbpos)) {
			payPwd = etPwd.getText().toString().trim();
			if (payPwd == null || "".equals(payPwd)) {
				payPwd = etPwd.getText().toString().trim();
			}
			if ("".equals(payPwd)) {
				Toast.makeText(this, "请输入银行卡密码", Toast.LENGTH_SHORT).show();
				return;
			}
			String PINBLK = "11111111111111110123456789ABCDEF";
			payPwd = PinDes.pinResultMak(PINBLK, ((AppContext) this
					.getApplicationContext()).getPinKey(), "", payPwd);
		}

		// The watcher already keeps the button disabled unless the field holds 11 characters, and
		// this check additionally rejects an empty value after trimming.
		mobile = mobileEdit.getText().toString().trim();
		if ("".equals(mobile)) {
			Toast.makeText(this, "请输入持卡人手机号", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Passes 20 strings, with nulls mapped to "". Index 8 holds payPwd and index 17 holds
			// encbatch; those are the only positions doInBackground reads, since it takes every
			// other value from order and from the fields.
			new CardPayTask().execute(track2 == null ? "" : track2,
					track3 == null ? "" : track3, userName == null ? ""
							: userName, trmmodno == null ? "" : trmmodno,
					tratyp == null ? "" : tratyp,
					orderNo == null ? "" : orderNo, cardNo == null ? ""
							: cardNo, orderMoney == null ? "" : orderMoney,
					payPwd == null ? "" : payPwd, encTrackData == null ? ""
							: encTrackData, randomNum == null ? "" : randomNum,
					"", "", rateType == null ? "" : rateType, mobile == null ? ""
							: mobile, period == null ? "" : period,
					payType == null ? "" : payType, encbatch == null ? ""
							: encbatch, DCdata == null ? "" : DCdata,
					ICnumber == null ? "" : ICnumber);
		}
	}

	/**
	 * Runs the payment request off the UI thread and routes the parsed response to the message
	 * dialogs on the UI thread.
	 */
	class CardPayTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			// The loading dialog shown here is dismissed first thing in onPostExecute, whatever
			// the result.
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			// The request is built from order, the shared preferences and the PIN and batch passed in.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("track2", order.getTrack2() == null ? "" : order
					.getTrack2());
			map.put("track3", order.getTrack3() == null ? "" : order
					.getTrack3());
			map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			map.put("TRMMODNO", order.getTrmmodno());
			map.put("TRATYP", order.getTratyp());
			map.put("ORD_ID", order.getOrderNo());
			map.put("CRDNO", order.getCardNo() == null ? "" : order.getCardNo());
			map.put("AMOUNT", order.getTXAMT());
			// A non-empty params[8] wins over the order's PINBLK; otherwise the order's value is
			// used, or "" if it is null. For example, in BBPos mode the freshly encrypted block is
			// sent rather than the stored one.
			map.put("PINBLK", !TextUtils.isEmpty(params[8]) ? params[8]
					: (order.getPINBLK() == null ? "" : order.getPINBLK()));
			map.put("TRACK", "");
			map.put("CARD_RANDOM", order.getRandomNum() == null ? "" : order
					.getRandomNum());
			map.put("MAC", "");
			map.put("signData", "");
			map.put("RATE_TYPE", order.getRateType());
			// mobile is the trimmed phone text that onClick stored on the UI thread before calling
			// execute.
			map.put("MOBILE", mobile);
			map.put("PERIOD", order.getPERIOD() == null ? "" : order.getPERIOD());
			map.put("MEDIATYPE", order.getPAY_TYPE());
			// Never null, because onClick maps a null encbatch to "" at index 17.
			map.put("ENCBATCH", params[17]);
			map.put("DCData", order.getDCdata() == null ? "" : order
					.getDCdata());
			map.put("ICNumber", order.getICnumber() == null ? "" : order
					.getICnumber());
			// Null until a location callback has reported a city.
			map.put("CITYGPS", city);
			// 设置了支付应用类型时一并上送
				if (!StringUtils.isEmpty(PayConstants.paymentAppType)) {
					map.put("PAYMENT_APP_TYPE", PayConstants.paymentAppType);
				}
			// Posts the form to the payment endpoint and returns the XML reply as a map. If the
			// map is null, onPostExecute only dismisses the loading dialog.
			return ApiClient.postForXmlMap("https://pay.example/RMobPay/800222.xml", map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dismissLoadingDialog();
			// Dispatches on RSPCOD. "000000" is success; "099990" goes to checkLogin; "199999" and
			// most other codes go to the failure path of the message dialogs; "180901" gets its
			// own dialog.
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On success, and while tag is true, the settlement fields are captured for
					// showMsg and pay_time_deal. LOANFEETIME and TIMEPAYAMT are converted from fen
					// to yuan by AmountUtils.
					if (tag) {
						timePayStatus = (String) result.get("TIMEPAYSTATUS");
						loanFeeTime = AmountUtils.changeFen2Yuan(result.get("LOANFEETIME").toString());
						timePayAmt = AmountUtils.changeFen2Yuan(result.get("TIMEPAYAMT").toString());
						limit_status = result.get("LIMIT_STATUS").toString();
						card_auth_status = (String) result.get("CARD_AUTH_STATUS");
					}
					// A currentStep of "2" routes to showCreditMsg, and any other value routes to
					// showMsg.
					if ("2".equals(PayConstants.currentStep)) {
						showCreditMsg(result.get("RSPCOD").toString(), result
								.get("RSPMSG").toString());
					} else {
						showMsg(result.get("RSPCOD").toString(), result.get(
								"RSPMSG").toString());
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else if ("199999".equals(result.get("RSPCOD"))) {
					// Both dialogs treat every code other than "000000" as a failure, so "199999"
					// shows the failure dialog with the server message.
					if ("2".equals(PayConstants.currentStep)) {
						showCreditMsg(result.get("RSPCOD").toString(), result
								.get("RSPMSG").toString());
					} else {
						showMsg(result.get("RSPCOD").toString(), result.get(
								"RSPMSG").toString());
					}
				}  else {
					// "180901" offers a choice. Confirm opens ResetSecretKeyActivity (single-top)
					// and finishes this screen; cancel returns to the main tab. The return
					// prevents the generic failure dialog from also appearing.
					if (result.get("RSPCOD").equals("180901")) {
						new SweetAlertDialog(PayByCardConfirmActivity.this,
								SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText("交易失败，终端数据异常，请重新更新终端数据")
								.setConfirmClickListener(null)
								.setConfirmText("确定")
								.setConfirmClickListener(
										new OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismissWithAnimation();
												Intent intent2 = new Intent(PayByCardConfirmActivity.this,ResetSecretKeyActivity.class);
												intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent2);
												finish();
											}
										}).setCancelText(" 取消").setCancelClickListener(new OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sweetAlertDialog) {
												Intent intent = new Intent(
														PayByCardConfirmActivity.this,
														TabMainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}).show();
						return;
					}
					if ("2".equals(PayConstants.currentStep)) {
						showCreditMsg(result.get("RSPCOD").toString(), result
								.get("RSPMSG").toString());
					} else {
						showMsg(result.get("RSPCOD").toString(), result.get(
								"RSPMSG").toString());
					}
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Shows the server message in a non-cancelable dialog whose OK button opens UploadSignActivity
	 * with the terminal, reference, merchant, card, type, date, time and amount fields. Each of
	 * those keys must be present in the map, or toString throws.
	 */
	private void goUpload(final Map<String, Object> result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(result.get("RSPMSG").toString());
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(PayByCardConfirmActivity.this,
						UploadSignActivity.class);
				intent.putExtra("tTermId", result.get("TTERMID").toString());
				intent.putExtra("srefNo", result.get("SREFNO").toString());
				intent.putExtra("mercId", result.get("MERID").toString());
				intent.putExtra("crdNo", result.get("CRDNO").toString());
				intent.putExtra("traTyp", result.get("TRATYP").toString());
				intent.putExtra("txnDate", result.get("ORD_DATE").toString());
				intent.putExtra("txnTime", result.get("ORD_TIME").toString());
				intent.putExtra("amount", result.get("AMOUNT").toString());
				startActivity(intent);
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the user can leave this screen only through the navigation
		// that the dialogs start.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	// 信用卡交易提示信息
	private void showCreditMsg(String rspCode, String rspMsg) {
		try {
			// Success goes straight to pay_time_deal without a dialog of its own. On failure,
			// confirming the warning returns to the main tab, after an extra notice when a
			// credit-card authentication image is waiting, because that upload is now skipped.
			if (rspCode.equals("000000")) {// 成功
				pay_time_deal();
			} else {// 失败
				SweetAlertDialog pDialog = new SweetAlertDialog(
						PayByCardConfirmActivity.this,
						SweetAlertDialog.WARNING_TYPE);
				pDialog.setTitleText("操作失败");
				pDialog.setContentText("交易失败：" + rspMsg);
				pDialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						if (PayConstants.creditAuthImg != null) {
							new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText("消费卡验证交易失败，您的同名信用卡认证申请未提交，请重新认证")
							.setConfirmText("确定")
							.setConfirmClickListener(new OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent i = new Intent(
											PayByCardConfirmActivity.this,
											TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							}).show();
						} else {
							Intent i = new Intent(PayByCardConfirmActivity.this,
									TabMainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}
				});
				pDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 消费卡交易提示成功,失败信息
	private void showMsg(String rspCode, String rspMsg) {
		try {
			SweetAlertDialog pDialog = null;
			// On success with no paymentAppType set, pay_time_deal takes over and no dialog is
			// built here.
			if (rspCode.equals("000000")) {// 成功
					if (StringUtils.isEmpty(PayConstants.paymentAppType)) {
						 pay_time_deal();
						return;
					} else {
						// Type "0" replaces the server text with a fixed success line.
						if("0".equals(PayConstants.paymentAppType)){
							rspMsg = "交易成功";
						}else if("1".equals(PayConstants.paymentAppType)){
							// For type "1", the tip is chosen in order. If limit_status is not "1"
							// and timePayStatus is "1", the instant-transfer line is used;
							// otherwise, if card_auth_status is null or "01", the under-review
							// line is used; otherwise the server text stays. For example, limit
							// "0" with time-pay "1" gives the instant-transfer line whatever the
							// card status is. The tip replaces rspMsg only when payTipPending is
							// false.
							String tipMsg = rspMsg;
							if (!limit_status.equals("1")&& timePayStatus.equals("1")) {
								tipMsg = "交易成功，该笔消费资金将实时转入您的结算卡中";
							} else if (card_auth_status == null || card_auth_status.equals("01")) {
								tipMsg = "消费交易成功！该笔消费资金审核中，审核通过后，请通过【用户中心】-【提款到银行账户】实时提款";
								}
							if(!PayConstants.payTipPending)
							 rspMsg = tipMsg;
						}
					}
				// Reset after each success, so a pending flag suppresses the tip for one success
				// dialog only.
				PayConstants.payTipPending = false;
				pDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,
						SweetAlertDialog.SUCCESS_TYPE);
				pDialog.setTitleText("操作成功");
				pDialog.setContentText(rspMsg);
				pDialog.setConfirmText("确定");
				pDialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();

						// A pending bank authentication image takes priority, and the
						// status-driven navigation below runs only when none is waiting.
						if (PayConstants.authImage != null) {
							upLoadBankInfo();
						} else {
							if (!tag) {
								Intent i = new Intent(
										PayByCardConfirmActivity.this,
										TabMainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
							if (tag) {
								// Checks run in a fixed order. Instant eligibility comes first and
								// calls rightNowPayTimeInfo directly, without the confirm step
								// that payTimeInfo adds. Then status "01" returns to the main tab,
								// "02" and "09" offer verification, "03" goes to payTimeInfo, and
								// anything else returns to the main tab and finishes this screen.
								if (!limit_status.equals("1")&& timePayStatus.equals("1")) {
									rightNowPayTimeInfo();
								} else if (card_auth_status != null&& card_auth_status.equals("01")) {
									Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								} else if (card_auth_status != null&& card_auth_status.equals("02")) {
									if (!isFinishing()) {
										new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
												.setTitleText("提示")
												.setContentText("您收款的银行卡认证未通过，请进入【用户中心】-【信息认证】-【银行卡认证】中重新提交")
												.setConfirmText("立即认证")
												.setConfirmClickListener(new OnSweetClickListener() {
													@Override
													public void onClick(SweetAlertDialog sDialog) {
														sDialog.dismissWithAnimation();
														// Verification is opened with tag "02" and the
														// order's card type, card number, amount and order
														// number, so the verification screen can refer back
														// to this payment.
														Intent intent = new Intent(PayByCardConfirmActivity.this,BankCardVerifedActivity.class);
														intent.putExtra("tag", "02");
														intent.putExtra("BANKCARDTYPE", order.getPAY_TYPE());
														intent.putExtra("BANKCARDCODE", order.getCardNo());
														intent.putExtra("money", order.getTXAMT());
														intent.putExtra("PRDORDNO", order.getOrderNo());
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(intent);
													}
												})
												.setCancelText("暂不认证")
												.setCancelClickListener(
														new OnSweetClickListener() {
															@Override
															public void onClick(SweetAlertDialog sweetAlertDialog) {// 取消
																Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
																i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(i);
															}
														}).show();
									}
								} else if (card_auth_status != null&& card_auth_status.equals("03")) {
									payTimeInfo();
								} else if (card_auth_status != null && card_auth_status.equals("09")) {
									if (!isFinishing()) {
										new SweetAlertDialog(
												PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
												.setTitleText("提示")
												.setContentText("由于您的收款银行卡在样例系统中首次使用，尚未开通该卡实时提现功能,请进入【用户中心】-【信息认证】-【银行卡认证】申请开通， 开通成功后，您将享受资金立即到账、T1资金优先结算、单笔收款提额至3万")
												.setConfirmText("立即认证")
												.setConfirmClickListener(
														new OnSweetClickListener() {
															@Override
															public void onClick(SweetAlertDialog sDialog) {
																Intent intent = new Intent(PayByCardConfirmActivity.this,BankCardVerifedActivity.class);
																intent.putExtra("tag", "02");
																intent.putExtra("BANKCARDTYPE", order.getPAY_TYPE());
																intent.putExtra("BANKCARDCODE", order.getCardNo());
																intent.putExtra("money", order.getTXAMT());
																intent.putExtra("PRDORDNO", order.getOrderNo());
																intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
															}
														})
												.setCancelText("暂不认证")
												.setCancelClickListener(
														new OnSweetClickListener() {
															@Override
															public void onClick(SweetAlertDialog sweetAlertDialog) {// 取消
																Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
																i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(i);
															}
														}).show();
									}
								} else {
									Intent i = new Intent(
											PayByCardConfirmActivity.this,
											TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
									finish();
								}
							}
						}
					}
				});
			} else {// 失败
				// On failure, if a bank authentication image is pending, a second warning explains
				// that it was not submitted before the user returns to the main tab.
				pDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,
						SweetAlertDialog.WARNING_TYPE);
				pDialog.setTitleText("操作失败");
				pDialog.setContentText("交易失败：" + rspMsg);
				pDialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						if (PayConstants.authImage != null) {
							new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText("消费卡验证交易失败，您的银行卡认证申请未提交，请重新认证")
							.setConfirmText("确定")
							.setConfirmClickListener(new OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent i = new Intent(
											PayByCardConfirmActivity.this,
											TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							}).show();
						}else{
							Intent i = new Intent(
									PayByCardConfirmActivity.this,
									TabMainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}
				});
			}
			// Both branches that reach this point assign pDialog, since the success path without a
			// paymentAppType has already returned. The dialog cannot be cancelled, and it is not
			// shown if the activity is finishing.
			pDialog.setCancelable(false);
			if (!isFinishing()) {
				pDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 上传信用卡认证信息
	private void upLoadCreditcardInfo() {
		// Submits the pending credit-card authentication image together with the order's card
		// type, card number and order number, and a fixed MONEY of "5".
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("BANKCARDTYPE", order.getPAY_TYPE());
		params.put("BANKCARDCODE", order.getCardNo());
		params.put("MONEY", "5");
		params.put("AUTHIMG", PayConstants.creditAuthImg);
		params.put("PRDORDNO", order.getOrderNo());
		HttpRequests.post(this, "https://pay.example/RMobPay/insertCreditCardAuthInfo.xml",params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						// A null body produces no dialog, no toast and no navigation.
						if (responseBody != null) {
							String result = new String(responseBody);
							try {
								Map<String, Object> resultMap = XmlResponseParser
										.toMap(DocumentHelper.parseText(result));
								// A non-"000000" code or an unparsable body shows a toast and
								// returns to the main tab. An HTTP failure only shows a toast and
								// leaves the user on this screen.
								if ("000000".equals(resultMap.get("RSPCOD"))) {
									new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.SUCCESS_TYPE)
											.setTitleText("提示")
											.setContentText("您的同名信用卡认证申请已提交，系统审核完成后将下发短信通知您")
											.setConfirmText("确定")
											.setConfirmClickListener(
													new OnSweetClickListener() {
														@Override
														public void onClick(SweetAlertDialog sDialog) {
															sDialog.dismissWithAnimation();
															// When authStatus is 1, the user goes back to the
															// main tab. Otherwise, the credit-card info screen
															// is opened, and a further non-cancelable dialog
															// from this activity offers a way back to the main
															// tab.
															if (PayConstants.authStatus == 1) {
																Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
																i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(i);
															} else {
																Intent intent = new Intent(PayByCardConfirmActivity.this,CreditcardVerifedInfoActivity.class);
																intent.putExtra("bankNo", order.getCardNo());
																intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
																SweetAlertDialog alertDilaog = new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.SUCCESS_TYPE)
																		.setTitleText("提示")
																		.setConfirmClickListener(
																				new OnSweetClickListener() {
																					@Override
																					// 确认
																					public void onClick(SweetAlertDialog sDialog) {
																						sDialog.dismissWithAnimation();
																						Intent i = new Intent(
																								PayByCardConfirmActivity.this,
																								TabMainActivity.class);
																						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																						startActivity(i);
																					}
																				})
																		.setConfirmText(
																				"确定");
																alertDilaog
																		.setContentText("请点击确认按钮返回？");
																alertDilaog
																		.setCancelable(false);
																alertDilaog.show();
															}
														}
													}).show();
									T.ss("上传信息成功!");
								} else {
									T.ss("图片上传失败");
									Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							} catch (DocumentException e) {
								e.printStackTrace();
								T.ss("图片上传失败");
								Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						T.ss("图片上传失败");
					}
				});
	}

	// 上传银行卡认证信息
	final void upLoadBankInfo() {
		// Mirrors upLoadCreditcardInfo, but sends PayConstants.authImage and also READ_CARD_NO,
		// the readCardNo extra.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("BANKCARDTYPE", order.getPAY_TYPE());
		params.put("BANKCARDCODE", order.getCardNo());
		params.put("MONEY", "5");
		params.put("AUTHIMG", PayConstants.authImage);
		params.put("PRDORDNO", order.getOrderNo());
        params.put("READ_CARD_NO",readCardNo);//与读卡时的卡号一致
		HttpRequests.post(this, "https://pay.example/RMobPay/insertBankCardAuthInfo.xml",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A null body leaves the screen unchanged.
						if (responseBody != null) {
							String result = new String(responseBody);
							try {
								Map<String, Object> resultMap = XmlResponseParser
										.toMap(DocumentHelper.parseText(result));
								// Any other code than 000000, or an unparsable body, reports
								// the failure and returns to the main tab.
								if ("000000".equals(resultMap.get("RSPCOD"))) {
									new SweetAlertDialog(
											PayByCardConfirmActivity.this,
											SweetAlertDialog.SUCCESS_TYPE)
											.setTitleText("提示")
											.setContentText("您的银行卡认证申请已提交，系统审核完成后将下发短信通知您")
											.setConfirmText("确定")
											.setConfirmClickListener(
													new OnSweetClickListener() {
														@Override
														public void onClick(SweetAlertDialog sDialog) {
															sDialog.dismissWithAnimation();
															// Same split as the credit-card upload: authStatus 1
															// returns to the main tab, and any other value opens
															// the bank info screen and then the return dialog.
															if (PayConstants.authStatus == 1) {
																Intent i = new Intent(
																		PayByCardConfirmActivity.this,
																		TabMainActivity.class);
																i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(i);
															} else {
																Intent intent = new Intent(PayByCardConfirmActivity.this,BankVerifedInfoActivity.class);
																intent.putExtra("bankNo",order.getCardNo());
																intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
																SweetAlertDialog alertDilaog = new SweetAlertDialog(
																		PayByCardConfirmActivity.this,
																		SweetAlertDialog.SUCCESS_TYPE)
																		.setTitleText("提示")
																		.setConfirmClickListener(
																				new OnSweetClickListener() {
																					@Override
																					// 确认
																					public void onClick(
																							SweetAlertDialog sDialog) {
																						sDialog.dismissWithAnimation();
																						Intent i = new Intent(
																								PayByCardConfirmActivity.this,
																								TabMainActivity.class);
																						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																						startActivity(i);
																					}
																				})
																		.setConfirmText(
																				"确定");
																alertDilaog
																		.setContentText("请点击确认按钮返回？");
																alertDilaog
																		.setCancelable(false);
																alertDilaog
																		.show();
															}
														}
													}).show();
									T.ss("上传信息成功!");
								} else {
									T.ss("图片上传失败");
									Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							} catch (DocumentException e) {
								e.printStackTrace();
								T.ss("图片上传失败");
								Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Only a toast is shown here, so the user stays on a screen whose back key
						// is blocked.
						T.ss("图片上传失败");
					}
				});
	}

	/**
	 * 快速提现到账
	 */
	final void rightNowPayTimeInfo() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Unlike the other requests, the user field comes from PayConstants.userId; the sale
		// mobile number is taken from the "username" preference, and the app type is fixed at "1".
		params.put("USRMP", PayConstants.userId);
		params.put("PRDORDNO", order.getOrderNo());
		//手机号
		params.put("SALE_MOBILE", AppContext.sharedPref.getSharePrefString("username"));
		params.put("PAYMENT_APP_TYPE","1");
		HttpRequests.post(this, "https://pay.example/RMobPay/TimePay.xml", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						Map<String, Object> result = null;
						if (!TextUtils.isEmpty(new String(responseBody))) {
							try {
								result = XmlResponseParser.toMap(DocumentHelper
										.parseText(new String(responseBody)));
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							SweetAlertDialog sDialog2 = null;
							// "000000" shows a success dialog. Any other code shows an error
							// dialog with RSPMSG, or a generic failure line when RSPMSG is empty.
							// Both dialogs return to the main tab on confirm.
							if (result.get("RSPCOD").equals("000000")) {
								sDialog2 = new SweetAlertDialog(PayByCardConfirmActivity.this, SweetAlertDialog.SUCCESS_TYPE)
									       .setConfirmClickListener(new OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.dismissWithAnimation();
												Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											}
									          }).setConfirmText("确认").setContentText("交易成功!").setTitleText("提示");
							} else {
								String rspMsg = result.get("RSPMSG").toString();
								if (rspMsg == null || "".equals(rspMsg)) {
									rspMsg = "交易失败！";
								}
								sDialog2 = new SweetAlertDialog(
										PayByCardConfirmActivity.this,
										SweetAlertDialog.ERROR_TYPE)
										.setConfirmClickListener(
												new OnSweetClickListener() {
													@Override
													public void onClick(
															SweetAlertDialog sDialog) {
														sDialog.dismissWithAnimation();
														Intent i = new Intent(
																PayByCardConfirmActivity.this,
																TabMainActivity.class);
														i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(i);
													}
												}).setConfirmText("确认")
										.setContentText(rspMsg)
										.setTitleText("提示");
							}
							// The dialog closes neither on an outside touch nor on the first back
							// press, so its confirm button is the only way on.
							sDialog2.setCanceledOnTouchOutside(false);
							sDialog2.setOnKeyListener(keylistener);
							if(!isFinishing()){
							sDialog2.show();}
						} else {
							// An empty body counts as a failure and returns to the main tab.
							T.ss(PayByCardConfirmActivity.this, "交易失败！");
							Intent i = new Intent(PayByCardConfirmActivity.this,
									TabMainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// onFinish also dismisses the loading dialog.
						dismissLoadingDialog();
						Intent i = new Intent(PayByCardConfirmActivity.this,
								TabMainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}

					@Override
					public void onStart() {
						super.onStart();
						// The loading dialog covers the time between the request starting and
						// onFinish.
						showLoadingDialog("正在交易中...");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismissLoadingDialog();
					}
				});
	}

	// 实时到账提示，确认后提交到账请求
	final void payTimeInfo() {
		// A first dialog announces the instant transfer, and the TimePay request is posted only
		// when the user confirms it. The request sends the username preference and the order
		// number, with no app type.
		final SweetAlertDialog dialog = new SweetAlertDialog(
				PayByCardConfirmActivity.this)
				.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
						params.put("PRDORDNO", order.getOrderNo());

						HttpRequests.post(PayByCardConfirmActivity.this,"https://pay.example/RMobPay/TimePay.xml", params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
														  Header[] headers, byte[] responseBody) {
										Map<String, Object> result = null;
										if (!TextUtils.isEmpty(new String(responseBody))) {
											try {
												result = XmlResponseParser.toMap(DocumentHelper.parseText(new String(responseBody)));
											} catch (DocumentException e) {
												e.printStackTrace();
											}
											// On success, a toast is shown and the user returns to
											// the main tab. Other codes show an error dialog with
											// RSPMSG that returns to the main tab on confirm.
											if (result.get("RSPCOD").equals("000000")) {
												T.ss("交易成功!");
												Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											} else {
												String rspMsg = (String) result.get("RSPMSG");
												SweetAlertDialog dialog = new SweetAlertDialog(PayByCardConfirmActivity.this, SweetAlertDialog.ERROR_TYPE)
														.setConfirmClickListener(new OnSweetClickListener() {
																	@Override
																	public void onClick(SweetAlertDialog sDialog) {
																		sDialog.dismissWithAnimation();
																		Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
																		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		startActivity(i);
																	}
																}).setConfirmText("确认").setContentText(rspMsg).setTitleText("提示");
												dialog.setCanceledOnTouchOutside(false);
												dialog.setOnKeyListener(keylistener);
												dialog.show();
											}
										} else {
											Toast.makeText(PayByCardConfirmActivity.this, "交易失败", Toast.LENGTH_LONG).show();
											Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									}

									@Override
									public void onFailure(int statusCode,
														  Header[] headers, byte[] responseBody,
														  Throwable error) {
										dismissLoadingDialog();
										Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}

									@Override
									public void onStart() {
										super.onStart();
										showLoadingDialog("正在交易中...");
									}

									@Override
									public void onFinish() {
										super.onFinish();
										dismissLoadingDialog();
									}
								});
					}
				}).setConfirmText("确定").setContentText("该笔消费资金将实时转入您的结算卡中");
		// The title is set after the chained calls. Outside touches and back presses are blocked,
		// so confirming is the only way forward.
		dialog.setTitleText("交易成功");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(keylistener);
		dialog.show();
	}

	/**
	 * Consumes only the first back-key event (repeat count 0), which stops a single back press
	 * from closing the dialog. Every other key event returns false and is handled normally.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			}
			return false;
		}
	};
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The button is enabled only at exactly 11 characters. For example, 10 or 12
			// characters leave it disabled with the gray background.
			if (s.length() == 11) {
				btnPay.setEnabled(true);
				btnPay.setBackgroundResource(R.drawable.btn_next_step);
			} else {
				btnPay.setEnabled(false);
				btnPay.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * The amount here, like timePayAmt below, is already in yuan, and both are set in
	 * onPostExecute on success.
	 */
	public String loanFeeTime;
	/**
	 * Starts true, which makes the response handler read the settlement fields and makes the
	 * dialogs choose their next step by status.
	 */
	boolean tag = true;
	public String timePayAmt;
	public String timePayStatus;
	/**
	 * Status codes tested are "01", "02", "03" and "09". Null, or any other value, falls through
	 * to the under-review message or a plain return to the main tab.
	 */
	String card_auth_status;
	/**
	 * The value "1" rules out the instant-transfer path, even when timePayStatus is "1".
	 */
	public String limit_status;
	/**
	 * Read from the "readCardNo" extra in onCreate and sent as READ_CARD_NO in upLoadBankInfo.
	 */
	private String readCardNo;

	/**
	 * Required by the Android listener interface; fixes arrive through the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A city is taken only when the error code is 0. A null city keeps the previous value, and
		// the toast then shows that value. Updates are removed after the first successful fix,
		// whether or not it carried a city.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			if (amapLocation.getCity() != null) {
				city = amapLocation.getCity();
			}
			T.ss(city);
			if (mLocationManagerProxy != null) {
				mLocationManagerProxy.removeUpdates(this);
			}
		}
	}

	/**
	 * The three provider callbacks below are empty implementations of the Android interface.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * On the first fix that has a city, it logs the address, stores the city and stops the client.
	 * Fixes without a city leave the client scanning every second.
	 */
	class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if (location.getCity() != null) {
					Log.d("[定位成功]", location.getAddrStr());
					city = location.getCity();
					mLocationClient.stop();
				}
			} else {
				Log.d("register", "自动定位失败---");
			}
		}
	}

	/**
	 * Created and started in onCreate, and stopped both by the listener and by onDestroy.
	 */
	public LocationClient mLocationClient = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}
	/**
	 * Field initializers run when the activity is constructed, so this listener exists before
	 * onCreate registers it.
	 */
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Reached on success from showCreditMsg, and from showMsg when no paymentAppType is set. A
	 * pending image upload matching currentStep ("1" for bank, "2" for credit) replaces the status
	 * handling entirely.
	 */
	public void pay_time_deal() {
		if ("1".equals(PayConstants.currentStep)&& PayConstants.authImage != null) {
			upLoadBankInfo();
		} else if ("2".equals(PayConstants.currentStep)&& PayConstants.creditAuthImg != null) {
			upLoadCreditcardInfo();
		} else {
			SweetAlertDialog sDialog = null;
			if (!tag) {
				Intent i = new Intent(PayByCardConfirmActivity.this,TabMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			if (tag) {
				// Same priority as in showMsg, except that instant eligibility goes through
				// payTimeInfo's confirm dialog. For example, limit "0" with time-pay "1" reaches
				// payTimeInfo before any card status check, while limit "1" moves on to the status
				// checks.
				if (!limit_status.equals("1")&& timePayStatus.equals("1")) {
					payTimeInfo();
				} else if (card_auth_status != null&& card_auth_status.equals("01")) {
					// Status "01" tells the user the funds are under review, and confirming
					// returns to the main tab and finishes this screen.
					sDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示")
					.setContentText("消费交易成功！该笔消费资金审核中，审核通过后，请通过【用户中心】-【提款到银行账户】实时提款")
					.setConfirmText("确定")
					.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							Intent i = new Intent(PayByCardConfirmActivity.this, TabMainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					});
					sDialog.setOnKeyListener(keylistener);
					sDialog.setCanceledOnTouchOutside(false);
					sDialog.show();
				} else if (card_auth_status != null&& card_auth_status.equals("02")) {
					// Status "02" and "09" prompt for bank-card verification with the order's
					// details. These dialogs offer no cancel button, unlike the ones in showMsg.
					sDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText("消费交易成功！由于您消费的银行卡在示例系统首次使用，尚未开通该卡实时提现功能，请进入【应用中心】-【信息认证】-【银行卡认证】申请开通，审批通过后，可通过【用户中心】-【提款到银行账户】实时提款")
								.setConfirmText("立即认证")
								.setConfirmClickListener(new OnSweetClickListener() {
										 @Override
											   public void onClick(SweetAlertDialog sDialog) {
											 sDialog.dismissWithAnimation();
											 Intent intent = new Intent(PayByCardConfirmActivity.this,BankCardVerifedActivity.class);
											 intent.putExtra("tag", "02");
											 intent.putExtra("BANKCARDTYPE", order.getPAY_TYPE());
											 intent.putExtra("BANKCARDCODE", order.getCardNo());
											 intent.putExtra("money", order.getTXAMT());
											 intent.putExtra("PRDORDNO", order.getOrderNo());
											 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											 startActivity(intent);
									    }
								});
							sDialog.setOnKeyListener(keylistener);
							sDialog.setCanceledOnTouchOutside(false);
							sDialog.show();
				} else if (card_auth_status != null&& card_auth_status.equals("03")) {
					// Status "03" takes the same confirm-then-settle path as instant eligibility.
					payTimeInfo();
				} else if (card_auth_status != null&& card_auth_status.equals("09")) {
					sDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示")
					.setContentText("消费交易成功！由于您消费的银行卡在示例系统首次使用，尚未开通该卡实时提现功能，请进入【应用中心】-【银行卡认证】申请开通，审批通过后，可通过【用户中心】-【提款到银行账户】实时提款")
					.setConfirmText("立即认证")
					.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							Intent intent = new Intent(PayByCardConfirmActivity.this,BankCardVerifedActivity.class);
							intent.putExtra("tag", "02");
							intent.putExtra("BANKCARDTYPE", order.getPAY_TYPE());
							intent.putExtra("BANKCARDCODE", order.getCardNo());
							intent.putExtra("money", order.getTXAMT());
							intent.putExtra("PRDORDNO", order.getOrderNo());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
					sDialog.setOnKeyListener(keylistener);
					sDialog.setCanceledOnTouchOutside(false);
					sDialog.show();
				} else {
					// Any other status, including null, shows the same under-review message as
					// "01" and then returns to the main tab.
					sDialog = new SweetAlertDialog(PayByCardConfirmActivity.this,
							SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示")
					.setContentText("消费交易成功！该笔消费资金审核中，审核通过后，请通过【用户中心】-【提款到银行账户】实时提款")
					.setConfirmText("确定")
					.setConfirmClickListener(
							new OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									Intent i = new Intent(
											PayByCardConfirmActivity.this,
											TabMainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
									finish();
								}
							});
					sDialog.setOnKeyListener(keylistener);
					sDialog.setCanceledOnTouchOutside(false);
					sDialog.show();
				}
			}
		}
	}
}
