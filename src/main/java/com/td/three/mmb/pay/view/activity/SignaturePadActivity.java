/*
 * Captures a customer's handwritten signature for a card payment, uploads it, then opens the
 * payment confirmation screen with the returned order number. A save click first compares
 * PayConstants.authCardNo with the order's card; uploadSignature then either queries the bank or
 * credit card auth status (when PayConstants.authType and the matching auth info are set) or goes
 * straight to the upload. Every upload path encodes the pad bitmap on a background thread into the
 * shared data field and posts message 10 to handler, which builds the request on the main thread.
 * The Order passed in as the "data" extra is read throughout and gains the returned order number.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.swing.PayByCardConfirmActivity;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.view.common.signture.SignaturePad;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 电子签名
 */
public class SignaturePadActivity extends BaseActivity {
	/**
	 * Drawing surface; its signed and cleared callbacks toggle mSaveButton, and its bitmap is what
	 * gets encoded for upload.
	 */
	SignaturePad mSignaturePad;
	Button mSaveButton;
	String ordNo;
	/**
	 * Encoded signature image, written by the background thread just before it posts message 10
	 * and read by handler as the SIGN_PIC field.
	 */
	String data;
	/**
	 * Order from the starting intent; its amount and card number fill both the labels and the
	 * request fields.
	 */
	Order order;
	private String amount;
	private Double mAmount;
	private Double mNosignLimit;
	private String noSignLimit;
	private TextView tv_amt, tv_data, tv_no;
	private Button btn_reset;
	/**
	 * Carried unchanged from the starting intent to PayByCardConfirmActivity.
	 */
	String readCardNo;

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * handleMessage runs on the UI thread even though the message comes from a worker thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 10 is sent only after data has been assigned, so the request built here
			// carries the signature just encoded.
			if (msg.what == 10) {

				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));

				hashMap.put("TXAMT", order.getTXAMT());
				hashMap.put("SIGN_PIC", data);
				hashMap.put("BANKCARDNO", order.getCardNo());
				// TRANTYPE is added only when a transaction type is set globally.
				if (!StringUtils.isEmpty(PayConstants.tranType)) {
					hashMap.put("TRANTYPE", PayConstants.tranType);
				}
				// onStart and onFinish wrap the request in a loading dialog; onFinish runs after
				// both success and failure, so the dialog is dismissed either way.
				HttpRequests.post(SignaturePadActivity.this, "https://api.example/RMobPay/800301.xml", hashMap,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] response) {
								String str = new String(response);
								try {

									Document doc = DocumentHelper.parseText(str);
									Map map = XmlResponseParser.toMap(doc);
									// An RSPCOD of 000000 takes the success path; any other code
									// shows RSPMSG as a toast and leaves this screen open.
									if ("000000".equals(map.get("RSPCOD"))) {
										ordNo = map.get("ORD_ID").toString();
										Intent intent = new Intent(SignaturePadActivity.this, PayByCardConfirmActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										// Creates an empty Order when none was passed in, so the
										// returned order number can still be forwarded.
										if (order == null) {
											order = new Order();
										}
										order.setOrderNo(ordNo);
										// The confirmation screen receives the same Order with its
										// order number set, plus the card number read earlier;
										// finish then removes this screen from the back stack.
										intent.putExtra("data", order);
										intent.putExtra("readCardNo", readCardNo);
										startActivity(intent);
										finish();
									} else {
										T.sl(StringUtils.toString(map.get("RSPMSG")));
									}
								} catch (DocumentException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// Failure reporting is handed to netWorkError with the HTTP status
								// and cause.
								netWorkError(statusCode, error);
							}

							@Override
							public void onStart() {
								super.onStart();
								showLoadingDialog("正在上传,请稍后...");
							}

							@Override
							public void onFinish() {
								super.onFinish();
								dismissLoadingDialog();
							}

						});

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signaturepad_layout);

		// The "data" extra must carry an Order, since its amount and card number are read
		// unconditionally further down.
		order = (Order) getIntent().getSerializableExtra("data");
		amount = getIntent().getStringExtra("TXAMT");

		readCardNo = getIntent().getStringExtra("readCardNo");

		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		// Save is enabled only while the pad reports a signature, so a cleared pad cannot be
		// submitted.
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {

			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
			}
		});

		mSaveButton = (Button) findViewById(R.id.btn_sign_finish);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Proceeds when no re-authenticated card is recorded or it equals the swiped card;
				// otherwise a warning dialog sends the user back to TabMainActivity, clearing the
				// activities above it.
				if (PayConstants.authCardNo == null || PayConstants.authCardNo.equals(order.getCardNo())) {
					uploadSignature();
				} else {
					new SweetAlertDialog(SignaturePadActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText("提示")
							.setContentText("重新认证的消费卡与刷卡不一致,请点击确定返回?").setConfirmText("确定")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(SignaturePadActivity.this, TabMainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).show();

				}
			}
		});

		btn_reset = (Button) findViewById(R.id.btn_sign_reset);
		btn_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});

		tv_amt = (TextView) findViewById(R.id.sign_amt);
		tv_data = (TextView) findViewById(R.id.sign_date);
		tv_no = (TextView) findViewById(R.id.sign_cardno);
		// Amount goes through AmountUtils.format with a yuan suffix; the card label falls back to
		// "--" when the order has no card number.
		tv_amt.setText(AmountUtils.format(order.getTXAMT()) + " 元");
		tv_data.setText(com.td.three.mmb.pay.utils.CalendarUtil.getCurrentDate());
		tv_no.setText(StringUtils.toString(order.getCardNo(), "--"));

	}

	/**
	 * Queries the bank card auth record for the order's card before uploading. For the first
	 * returned row, AUTH_STATUS 02 continues to the signature upload, as does an empty list;
	 * status 01, 03 or any other value shows a warning dialog whose confirm returns to
	 * TabMainActivity instead.
	 */
	private void upLoadBankInfo() {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		hashMap.put("BANKCARDCODE", order.getCardNo());

		HttpRequests.post(this, "https://api.example/RMobPay/queryBankCardAuthInfo.xml", hashMap,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog("正在加载中...");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if (response != null) {
							String str = new String(response);

							try {
								Document doc;
								doc = DocumentHelper.parseText(str);
								Map map = XmlResponseParser.toMap(doc);
								dismissLoadingDialog();

								// A non-success RSPCOD shows RSPMSG and uploads nothing.
								if (map.get("RSPCOD").equals("000000")) {
									T.ss("上传信息成功!");
									// Parses the same XML text a second time into row maps keyed
									// by these column names.
									String[] entityCols = new String[] { "BANKCARD_CODE", "AUTH_DATE_TEXT", "AUTH_STATUS_TEXT",
											"AUTH_STATUS", "CUST_LOGIN" };
									ListEntity list = ApiClient.parseToEntity(str, entityCols);
									if (list.getList() != null && list.getList().size() > 0) {
										HashMap hmap = (HashMap) list.getList().get(0);
										String reason = "";
										if (hmap.get("AUTH_STATUS").equals("01")) {
											reason = "您申请认证的银行卡已在审核中，请勿再次认证";
										} else if (hmap.get("AUTH_STATUS").equals("03")) {
											reason = "您申请认证的银行卡号已审核通过，无需再次认证";
										} else if (hmap.get("AUTH_STATUS").equals("02")) {
											String custLogin = (String) hmap.get("CUST_LOGIN");
											// Disabling save before starting the worker keeps a
											// second tap from launching another encode and upload
											// while this one runs.
											mSaveButton.setEnabled(false);
											new Thread(new Runnable() {
												@Override
												public void run() {
													data = BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30);
													handler.sendEmptyMessage(10);
												}
											}).start();
											// Returning here skips the warning dialog below.
											return;
										}
										// Reached for status 01 and 03 with their messages, and
										// for any status not matched above.
										SweetAlertDialog pDialog = new SweetAlertDialog(SignaturePadActivity.this,
												SweetAlertDialog.WARNING_TYPE).setTitleText("提示").setContentText(reason)
												.setConfirmText("确定");
										pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.dismissWithAnimation();
												Intent intent = new Intent(SignaturePadActivity.this, TabMainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}).show();
									} else {
										// No auth record exists for this card, so the upload goes
										// ahead as in the 02 case.
										mSaveButton.setEnabled(false);
										new Thread(new Runnable() {
											@Override
											public void run() {
												data = BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30);
												handler.sendEmptyMessage(10);
											}
										}).start();
									}
								} else {
									T.sl(StringUtils.toString(map.get("RSPMSG")));
								}

							} catch (DocumentException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// The dialog is dismissed here because this handler does not override
						// onFinish.
						dismissLoadingDialog();
						T.ss("图片上传失败");
					}
				});
	}

	/**
	 * Same check as upLoadBankInfo, sent to the credit card auth endpoint with messages worded for
	 * a same-name credit card; status handling and the upload paths are identical.
	 */
	private void upLoadCreditcardInfo() {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		hashMap.put("BANKCARDCODE", order.getCardNo());

		HttpRequests.post(this, "https://api.example/RMobPay/queryCreditCardAuthInfo.xml", hashMap,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog("正在加载中...");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if (response != null) {
							String str = new String(response);
							try {
								Document doc;
								doc = DocumentHelper.parseText(str);
								Map map = XmlResponseParser.toMap(doc);
								dismissLoadingDialog();
								if (map.get("RSPCOD").equals("000000")) {
									T.ss("上传信息成功!");
									String[] entityCols = new String[] { "BANKCARD_CODE", "AUTH_DATE_TEXT", "AUTH_STATUS_TEXT",
											"AUTH_STATUS", "CUST_LOGIN" };
									ListEntity list = ApiClient.parseToEntity(str, entityCols);
									if (list.getList() != null && list.getList().size() > 0) {
										HashMap hmap = (HashMap) list.getList().get(0);
										String reason = "";
										if (hmap.get("AUTH_STATUS").equals("01")) {
											reason = "您申请认证的同名信用卡已在审核中，请勿再次认证";
										} else if (hmap.get("AUTH_STATUS").equals("03")) {
											reason = "您申请认证的同名信用卡已审核通过，无需再次认证";
										} else if (hmap.get("AUTH_STATUS").equals("02")) {
											String custLogin = (String) hmap.get("CUST_LOGIN");
											mSaveButton.setEnabled(false);
											new Thread(new Runnable() {
												@Override
												public void run() {
													data = BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30);
													handler.sendEmptyMessage(10);
												}
											}).start();
											return;
										}

										SweetAlertDialog pDialog = new SweetAlertDialog(SignaturePadActivity.this,
												SweetAlertDialog.WARNING_TYPE).setTitleText("提示").setContentText(reason)
												.setConfirmText("确定");
										pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.dismissWithAnimation();
												Intent intent = new Intent(SignaturePadActivity.this, TabMainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}).show();
									} else {
										mSaveButton.setEnabled(false);
										new Thread(new Runnable() {
											@Override
											public void run() {
												data = BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30);
												handler.sendEmptyMessage(10);
											}
										}).start();
									}

								} else {
									T.sl(StringUtils.toString(map.get("RSPMSG")));
								}

							} catch (DocumentException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						dismissLoadingDialog();
						T.ss("图片上传失败");
					}
				});
	}

	final void uploadSignature() {
		// Comparing the literal against authType sends a null authType to the last branch; an auth
		// query runs only when the matching auth info object is also present.
		if ("1".equals(PayConstants.authType) && PayConstants.bankCardAuthInfo != null) {
			upLoadBankInfo();
		} else if ("2".equals(PayConstants.authType) && PayConstants.creditCardAuthInfo != null) {
			upLoadCreditcardInfo();
		} else {
			// Direct upload with no auth query; save stays disabled until the pad reports a new
			// signature.
			mSaveButton.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Encoding runs off the UI thread; handler then reads data and posts it from
					// the main thread.
					data = BitmapUtil.Bitmap2String(mSignaturePad.getSignatureBitmap(), 30);
					handler.sendEmptyMessage(10);
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
