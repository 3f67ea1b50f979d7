/*
 * Runs a credit-card binding form. Fields are prefilled from shared preferences and PayConstants,
 * and a background task asks the server whether to show the binding hint. The card number arrives
 * by typing, by a swipe flow started for GET_CARDNO, or from PayConstants.cardNo on resume; the
 * card photo comes from a scanner activity (request 1) or the camera (ADD_BANK_FRONT). Each photo
 * result sets tag and stores an encoded image in PayConstants.authImg, and upload() refuses to
 * continue until tag is set. Submission checks the card number and phone, asks for confirmation,
 * then posts all fields and finishes on success.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BaseMposListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
import com.td.three.mmb.pay.tool.Logger;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.CheckUtils;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.dalbelia.bankcard.camera.ScanCamera;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：信用卡绑定(绑卡)
 */
public class CreditcardVerifedActivity extends BaseActivity implements OnClickListener {
	/**
	 * Not assigned in this class; whatever it holds becomes the action of the swipe intent built
	 * in gotoNextPage.
	 */
	public String action;
	private CommonTitleBar bank_card_verifed_title;
	/**
	 * Shared by takePicture, which has the camera write here, and getBitmap, which reads the same
	 * file back; both resolve it inside the directory from Files.mkdir.
	 */
	private String localTempImgFileName = "temp_pic.jpg";
	private ImageView iv_bank_card_pic;
	TextView tv_paycard_verifed;
	private EditText et_username, et_idcard;
	EditText et_bankcard_no, et_phone_no, et_mobile_verify_phoneverify;
	private Button btn_submit_certification;
	private TextView tv_verifycode_tip;
	Button btn_mobile_verify_getverify;
	private String bitmapPath;
	private String resultPicAll;
	private String readCardNo;

	/**
	 * Filled from the swipe result or from PayConstants in onResume and sent as BANKCARDTYPE and
	 * CRDEND; when the number is typed by hand they may still be null at submission.
	 */
	private String cardType, expireData;// 信用卡类型,卡有效期

	/**
	 * Set when the launching intent carries tag "02"; onKeyDown then swallows the back key, while
	 * the title back button still calls finish().
	 */
	private boolean flag = false;

	private byte[] resultBitmapArray;

	private String idFront, idSide;

	/**
	 * Request codes for onActivityResult; GET_CARDNO must match the literal 999 used in
	 * gotoNextPage, and the scanner uses the literal 1.
	 */
	private final int ADD_ID_CARD_FRONT = 101;
	private final int ADD_ID_CARD_SIDE = 102;
	private final int ADD_BANK_FRONT = 103;
	private final int GET_CARDNO = 999;
	Bitmap bitmap = null;
	/**
	 * Sent as IS_SHOW_BTN; it stays 0 until FindCreditCardAuthAsyncTask returns 000000.
	 */
	private int isShowcardVerify = 0;// 0不显示，1显示
	LinearLayout linear_verify;
	private Button btn_bankcard_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_verifed);

		String tag = getIntent().getStringExtra("tag");
		if (tag != null && tag.equals("02")) {
			flag = true;
		}

		// initViews must run first because intiData writes into views that initViews looks up.
		initViews();
		intiData();
	}

	private void initViews() {
		iv_bank_card_pic = (ImageView) findViewById(R.id.iv_bank_card_pic);
		tv_paycard_verifed = (TextView) findViewById(R.id.tv_paycard_verifed);
		findViewById(R.id.panel_title_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_paycard_verifed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SweetAlertDialog pDialog = new SweetAlertDialog(CreditcardVerifedActivity.this, SweetAlertDialog.NORMAL_TYPE);
				pDialog.setTitleText("提示")
						.setContentText("这里可以绑定该信用卡，您也可以直接在结算卡信息里面绑定多张信用卡。").setConfirmText("我知道了")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
							}
						}).show();
			}
		});

		et_username = (EditText) findViewById(R.id.et_username);
		et_idcard = (EditText) findViewById(R.id.et_idcard);
		et_bankcard_no = (EditText) findViewById(R.id.et_bankcard_no);
		et_phone_no = (EditText) findViewById(R.id.et_phone_no);
		et_bankcard_no.addTextChangedListener(myWatcher);

		et_mobile_verify_phoneverify = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);

		btn_submit_certification = (Button) findViewById(R.id.btn_submit_certification);
		iv_bank_card_pic.setOnClickListener(this);
		btn_submit_certification.setOnClickListener(this);
		btn_mobile_verify_getverify = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		btn_mobile_verify_getverify.setOnClickListener(this);
		btn_bankcard_no = (Button) findViewById(R.id.btn_bankcard_no);
		btn_bankcard_no.setOnClickListener(this);
		tv_verifycode_tip = (TextView) findViewById(R.id.tv_verifycode_tip);
		tv_verifycode_tip.setOnClickListener(this);

		linear_verify = (LinearLayout) findViewById(R.id.linear_verify);
		// Runs while the user is already editing, so a submission made before it returns sends
		// IS_SHOW_BTN as 0.
		new FindCreditCardAuthAsyncTask().execute();
	}

	private void intiData() {
		et_username.setText(AppContext.sharedPref.getSharePrefString("custname"));
		et_idcard.setText(PayConstants.CUST_CRDID);
		et_bankcard_no.setText("");
		// Clearing the shared number here keeps the first onResume from refilling the field with a
		// number left by an earlier screen.
		PayConstants.cardNo = "";
	}

	/**
	 * The camera writes the full-size photo to the temp file named by EXTRA_OUTPUT, and the result
	 * returns to onActivityResult with the same code.
	 */
	private void takePicture(int code) {
		File dir = Files.mkdir(CreditcardVerifedActivity.this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String filePath = localTempImgFileName;
		Uri uri = Uri.fromFile(new File(dir, filePath));
		// 指定照相机拍照完成后，所显示的照片的横竖
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, code);
	}

	/**
	 * Decodes the temp photo at one eighth of its size in each dimension, e.g. a 4000x3000 photo
	 * becomes 500x375; only ADD_BANK_FRONT also stores the encoded image for upload.
	 */
	private Drawable getBitmap(int code) {
		Options opts = null;
		File dir = Files.mkdir(CreditcardVerifedActivity.this);
		String filePath = localTempImgFileName;
		File file = new File(dir.getAbsoluteFile(), filePath);
		// 压缩缩略图大小为原来的1/8

		opts = new Options();
		opts.inSampleSize = 8;
		opts.outHeight = 500;
		opts.outWidth = 500;

		// 如果不把opts.inJustDecodeBounds设为false，那么这时候返回的是空的Bitmap对象
		opts.inJustDecodeBounds = false;

		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		Drawable drawable = new BitmapDrawable(bm);
		if (code == ADD_BANK_FRONT) {
			PayConstants.authImg = BitmapUtil.Bitmap2String(bm, 35);
		}
		return drawable;
	}

	/**
	 * Returns 0 when the package lookup throws; the value is sent as APP_VERSION in
	 * RateTypeAsyncTask.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Gates checkIsCreditCard: every non-empty edit sends a check until one returns 000000, after
	 * which isFirst stays false.
	 */
	boolean isFirst = true;
	TextWatcher myWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {
			// Empty text is skipped, so clearing the field in intiData or gotoNextPage sends no
			// request.
			if (!TextUtils.isEmpty(s.toString())) {
				if (isFirst) {
					checkIsCreditCard(s.toString());
				}

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
		}
	};

	/**
	 * 提交信用卡认证信息
	 */
	final void upLoadCreditcardInfo() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String id_cardnum = et_bankcard_no.getText().toString();
		String phone_code = et_mobile_verify_phoneverify.getText().toString();
		String phone_num = et_phone_no.getText().toString();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("BANKCARDTYPE", cardType);
		params.put("BANKCARDCODE", id_cardnum);
		params.put("CARD_MOBILE", phone_num);
		params.put("AUTHIMG", PayConstants.authImg);
		params.put("VERIFYNUM", phone_code);
		params.put("CRDEND", expireData);
		params.put("IS_SHOW_BTN", isShowcardVerify);
		HttpRequests.post(this, "https://pay-api.example/RMobPay/checkCreditCardAuthInfo.xml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						Logger.d(result);
						Map<String, Object> parseXML = ParseXmlService.doXmlParse(result);
						String rspCode = (String) parseXML.get("RSPCOD");
						String rspMsg = (String) parseXML.get("RSPMSG");
						if ("000000".equals(rspCode)) {
							Toast.makeText(CreditcardVerifedActivity.this, rspMsg, Toast.LENGTH_SHORT).show();
							finish();
						} else if ("099990".equals(rspCode)) {
							checkLogin();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						T.sl("网络异常，请稍后重试");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismissLoadingDialog();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Overwritten at the start of every result, before any branch, so the scanner branch alone
		// can give it a read card number.
		readCardNo = "FFFFFFFFFFFFFFFF";

		if (requestCode == ADD_BANK_FRONT) {// 识别银行卡
			// -1 is Activity.RESULT_OK; a cancelled camera leaves tag and the preview unchanged.
			if (resultCode == -1) {
				tag = true;
				Drawable drawable = getBitmap(requestCode);
				iv_bank_card_pic.setBackground(drawable);
			}
		} else if (requestCode == 1 && data != null) {// 文石识别回调
			int type = data.getIntExtra("Success", 0);
			if (2 == type) {//回调方式为bitmap
				resultBitmapArray = data.getByteArrayExtra("PicR");
				resultPicAll = data.getStringExtra("PicAll");
				char[] cResult = data.getCharArrayExtra("StringR");
				readCardNo = StringUtils.getStrWithoutBlank(data.getStringExtra("StringS"));// 读卡成功的卡号
				String wtCode = data.getStringExtra("devCode");
				String ocrData = null;
				if (cResult != null) {
					ocrData = String.valueOf(cResult);
					String[] arr = ocrData.split(" ");
				}

				// Only the PicAll file drives the preview and authImg; the PicR bytes are kept in
				// resultBitmapArray.
				if (resultPicAll != null) {
					bitmap = BitmapFactory.decodeFile(resultPicAll);
					iv_bank_card_pic.setImageBitmap(bitmap);
					PayConstants.authImg = BitmapUtil.Bitmap2String(bitmap, 35);
				}
				tag = true;

			} else if (3 == type) {// 回调方式为filePath
				bitmapPath = data.getStringExtra("Path");
				int l = data.getIntExtra("l", -1);
				int t = data.getIntExtra("t", -1);
				int w = data.getIntExtra("w", -1);
				int h = data.getIntExtra("h", -1);
				// The extras give left, top, width and height, e.g. l=100, t=50, w=800, h=500
				// keeps x 100 to 899 and y 50 to 549 of the decoded image.
				bitmap = BitmapFactory.decodeFile(bitmapPath);
				bitmap = Bitmap.createBitmap(bitmap, l, t, w, h);
				iv_bank_card_pic.setImageBitmap(bitmap);
				PayConstants.authImg = BitmapUtil.Bitmap2String(bitmap, 35);
				tag = true;
			}
		}
		// Handled apart from the chain above. setText also fires the watcher, so while isFirst is
		// true the number is checked both there and by the explicit call.
		if (requestCode == GET_CARDNO && resultCode == -1) {
			String cardNo = data.getStringExtra("cardNo");
			cardType = data.getStringExtra("cardType");
			if (data.getStringExtra("expireData") != null) {
				expireData = data.getStringExtra("expireData");
			}
			et_bankcard_no.setText(cardNo);
			checkIsCreditCard(cardNo);
		}
	}

	@Override
	protected void onResume() {
		// Refills only an empty field from a non-empty PayConstants.cardNo, picking up a number
		// written by another screen.
		if (et_bankcard_no != null && et_bankcard_no.getText().toString().equals("")
				&& PayConstants.cardNo != null && !PayConstants.cardNo.equals("")) {
			et_bankcard_no.setText(PayConstants.cardNo);
			cardType = PayConstants.cardType;
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag) {
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks the server to send an SMS code to the given phone; on 000000 the code field is made
	 * focusable, otherwise the server message is shown in a warning dialog.
	 */
	private void getVerifyCode(String phone) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("CARD_MOBILE", phone);
		HttpRequests.post(this, "https://pay-api.example/RMobPay/800000.xml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String responseString = new String(responseBody);
						Logger.d(responseString);

						Map<String, Object> parseXML = ParseXmlService.doXmlParse(responseString);
						String rspCode = (String) parseXML.get("RSPCOD");
						String rspMsg = (String) parseXML.get("RSPMSG");

						if ("000000".equals(rspCode)) {// 发送成功
							et_mobile_verify_phoneverify.setFocusable(true);
							Toast.makeText(CreditcardVerifedActivity.this, rspMsg, Toast.LENGTH_SHORT).show();
						} else {
							showMessage("系统提示", rspMsg, SweetAlertDialog.WARNING_TYPE, false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						T.sl("网络异常，请稍后重试");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismissLoadingDialog();
					}
				});
	}

	/**
	 * Filled by RateTypeAsyncTask from the NODE entries; gotoNextPage passes only rateTypeIDs[0].
	 */
	private String[] rateTypes = new String[0];
	private String[] rateTypeIDs = new String[0];
	private String[] rateValues = new String[0];

	/**
	 * 判断能不能使用信用卡
	 * 
	 * @param id_cardnum
	 */
	private void checkIsCreditCard(String id_cardnum) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("BALANCE_CARD_NO", id_cardnum);
		HttpRequests.post(this, "https://pay-api.example/RMobPay/checkIsCreditCard.xml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String responseString = new String(responseBody);
						Logger.d(responseString);
						Map<String, Object> parseXML = ParseXmlService.doXmlParse(responseString);
						String rspCode = (String) parseXML.get("RSPCOD");
						if ("000000".equals(rspCode)) {
							isFirst = false;

						} else if ("099990".equals(rspCode)) {
							checkLogin();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						T.sl("网络异常，请稍后重试");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismissLoadingDialog();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_bank_card_pic:
			// Request code 1 matches the scanner branch in onActivityResult; the extras configure
			// the scan mode.
			Intent ocrCardZjIntent = new Intent(this, com.dalbelia.bankcard.camera.ScanCamera.class);
			ocrCardZjIntent.putExtra("devCode", "YOUR_DALBELIA_DEV_CODE");
			ocrCardZjIntent.putExtra("ReturnAciton", "");
			ocrCardZjIntent.putExtra("ResultAciton", "");
			ocrCardZjIntent.putExtra("ocrType", 3);
			startActivityForResult(ocrCardZjIntent, 1);
			break;
		case R.id.btn_submit_certification:
			// Checks run in order: card number present, phone format valid, then whether the phone
			// equals the registered username; the registered phone skips the SMS code.
			if (StringUtils.isEmpty(et_bankcard_no.getText().toString())) {
				T.sl("请点击刷卡按钮获取同名信用卡号");
			} else {
				String phone1 = et_phone_no.getText().toString();
				if (!CheckUtils.isMobileNO(phone1)) {
					T.sl("请输入正确的手机号");
				} else {
					// 判断手机号是不是注册手机号
					String phone_code = et_mobile_verify_phoneverify.getText().toString();
					if (!AppContext.sharedPref.getSharePrefString("username").equals(phone1)) {
						// A different phone with no code still lets the user choose to continue
						// through a confirmation dialog.
						if (StringUtils.isEmpty(phone_code)) {// 不是注册手机号且未填验证码
							new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
									.setTitleText("提示")
									.setContentText("系统已经给您下发了短信验证码，如果您始终无法收到，请点击继续提交。")
									.setCancelText("重新输入")
									.setConfirmText("继续提交")
									.setCancelClickListener(
											new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(SweetAlertDialog sweetAlertDialog) {
													sweetAlertDialog.dismiss();
												}
											})
									.setConfirmClickListener(
											new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(SweetAlertDialog sweetAlertDialog) {
													sweetAlertDialog.dismiss();
													upload();
												}
											}).show();
						} else {
							upload();
						}
					} else {
						upload();
					}
				}
			}

			break;
		case R.id.btn_mobile_verify_getverify:
			String phone = et_phone_no.getText().toString();
			if (!CheckUtils.isMobileNO(phone)) {
				T.sl("请输入正确的手机号");
			} else {
				getVerifyCode(phone);
			}
			break;
		case R.id.btn_bankcard_no:
			// Starts the rate lookup for the logged-in user; if channels come back it leads to the
			// swipe screen that returns the card number.
			new RateTypeAsyncTask().execute(AppContext.sharedPref.getSharePrefString("username"));
			break;
		case R.id.tv_verifycode_tip:
			// Calls upload() directly, without the card number and phone checks that the submit
			// button applies.
			new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
					.setContentText("系统已经给您下发了短信验证码，如果您始终无法收到，请点击继续提交。").setCancelText("重新输入")
					.setConfirmText("继续提交").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
						}
					}).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
							upload();
						}
					}).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Set to true by every successful image result and never set back to false in this class.
	 */
	private boolean tag;

	/**
	 * Requires a photo result first, then asks the user to confirm it shows a credit card in the
	 * ID holder's name before posting.
	 */
	final void upload() {
		if (tag) {
			new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
					.setContentText("请再次确认您上传的信用卡照片(并非绑定的结算卡照片)是：与身份证姓名相同的信用卡照片")
					.setCancelText("返回编辑").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
						}
					}).setConfirmText("确认提交").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
							upLoadCreditcardInfo();
						}
					}).show();
		} else {
			T.ss("请拍照后点击确认按钮!");
		}

	}

	/**
	 * 信用卡是否已经认证
	 */
	class FindCreditCardAuthAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			map.put("CUST_ID", PayConstants.custId);
			Map<String, Object> post = ApiClient.postForXmlMap(
					"https://pay-api.example/RMobPay/findCreditCardAuth.xml", map);
			return post;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// A null result means the request failed; 000000 shows the binding hint and sets
			// isShowcardVerify to 1, and any other code hides it and resets it to 0.
			if (result != null) {
				Object rspcod = result.get("RSPCOD");
				if ("000000".equals(rspcod)) {
					tv_paycard_verifed.setVisibility(View.VISIBLE);
					isShowcardVerify = 1;
				} else {
					tv_paycard_verifed.setVisibility(View.INVISIBLE);
					isShowcardVerify = 0;
				}
			} else {
				Toast.makeText(getApplicationContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
			// The dismiss is wrapped so that an exception from the dialog does not escape
			// onPostExecute.
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 获取费率类型
	 */
	class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("APP_VERSION", getVersion());
			Map<String, Object> post = ApiClient.postForXmlMap(
					"https://pay-api.example/RMobPay/800245.xml", map);
			return post;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				Object rspcod = result.get("RSPCOD");
				if ("000000".equals(rspcod)) {
					// Builds the reader description from BLUENAME and BLUEMAC and stores it in
					// PayConstants for the swipe screen; TER_PHONE_TYPE "03" selects the audio
					// jack, anything else Bluetooth.
					DeviceInfo deviceInfo = new DeviceInfo(); // 设备
					deviceInfo.setName(StringUtils.toString(result.get("BLUENAME")));
					deviceInfo.setIdentifier(StringUtils.toString(result.get("BLUEMAC")));

					// Missing FILED1 or TER_PHONE_TYPE become empty strings, so the equals checks
					// here and in gotoNextPage never run on null.
					if (result.get("FILED1") == null) {
						PayConstants.terminalType = "";
					} else {
						PayConstants.terminalType = result.get("FILED1").toString();
					}
					if (result.get("TER_PHONE_TYPE") == null) {
						PayConstants.terPhoneType = "";
					} else {
						PayConstants.terPhoneType = result.get("TER_PHONE_TYPE").toString();
					}
					if (PayConstants.terPhoneType.equals("03")) {//说明是音频连接
						deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
					} else {
						deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = deviceInfo;

					// PayConstants.root is replaced only by a non-empty ROOT.
					String root = result.get("ROOT").toString();
					if (!TextUtils.isEmpty(root)) {
						PayConstants.root = root;
					}

					// NODE may be a list of entries or a single map, so the arrays are sized to
					// match, e.g. two entries give length 2 and one map gives length 1; a null
					// field becomes the text "null" through the concatenation.
					if (result.get("NODE") instanceof List) {
						@SuppressWarnings("unchecked")
						List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) result.get("NODE");
						rateTypes = new String[list.size()];
						rateTypeIDs = new String[list.size()];
						rateValues = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, Object> hashMap = list.get(i);
							rateTypes[i] = hashMap.get("CHANNELNAME") + "";
							rateValues[i] = hashMap.get("CHANNELVALUE") + "";
							rateTypeIDs[i] = hashMap.get("CHANNELCODE") + "";
						}
					} else if (result.get("NODE") instanceof Map) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> hashMap = (HashMap<String, Object>) result.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs = new String[1];
						rateValues = new String[1];
						rateTypes[0] = hashMap.get("CHANNELNAME") + "";
						rateTypeIDs[0] = hashMap.get("CHANNELCODE") + "";
						rateValues[0] = hashMap.get("CHANNELVALUE") + "";
					}
					// If NODE was neither a list nor a map, the arrays keep their earlier contents
					// and navigation depends on them.
					if (rateTypeIDs.length > 0) {
						gotoNextPage();
					}
				} else if ("099990".equals(rspcod)) {
					checkLogin();
				} else {
					rateTypes = new String[0];
					rateValues = new String[0];
					Toast.makeText(CreditcardVerifedActivity.this, StringUtils.toString(result.get("RSPMSG")), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CreditcardVerifedActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds a zero-amount intent flagged to read only the card number. Terminal "01" with
		 * phone type "04" and no known identifier hands the intent to getDeviceMac, which launches
		 * it after a device search; otherwise the field and shared number are cleared so the
		 * returned number replaces them.
		 */
		private void gotoNextPage() {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra("tratyp", "04");
			intent.putExtra("rateType", rateTypeIDs[0]);
			intent.putExtra("BRUSH_INTENT", "刷卡支付");
			intent.putExtra("TXAMT", "0");
			intent.putExtra("getCardNoFlag", "1");
			if (PayConstants.terminalType.equals("03")) {
				intent.setClass(CreditcardVerifedActivity.this, com.td.three.mmb.pay.swing.SwingLDCardActivity.class);
			} else {
				intent.setClass(CreditcardVerifedActivity.this, com.td.three.mmb.pay.swing.SwingLDCardActivity.class);
				if (PayConstants.terminalType.equals("01") && PayConstants.terPhoneType.equals("04")
						&& TextUtils.isEmpty(PayConstants.deviceInfo.getIdentifier())) {
					new getDeviceMac(intent);//获取MAC地址
					return;
				}
			}
			et_bankcard_no.setText("");
			PayConstants.cardNo = "";
			// 999 is GET_CARDNO, so the result fills the number, type and expiry in
			// onActivityResult.
			startActivityForResult(intent, 999);
		}

	}

	/**
	 * The constructor starts a 60000 ms search and shows a progress dialog. A device whose name
	 * equals PayConstants.deviceName is connected if needed, its info is read, and then the stored
	 * intent is started for GET_CARDNO.
	 */
	public class getDeviceMac implements CommunicationManagerBase.DeviceSearchListener {
		String mac;
		private boolean find = false;
		private LandiMPos reader;
		Intent intent;

		public getDeviceMac(Intent intent) {
			this.intent = intent;
			reader = LandiMPos.getInstance(getApplicationContext());
			reader.startSearchDev(this, false, true, 60000L);
			showLoadingDialog("正在扫描设备");
		}

		@Override
		public void discoverComplete() {
			// Shows the not-found message only when no device matched during the search.
			if (!find && TextUtils.isEmpty(mac)) {
				showMessage("提示", "未找到设备,请先断开连接", SweetAlertDialog.WARNING_TYPE, false);
			}
		}

		@Override
		public void discoverOneDevice(DeviceInfo info) {
			// Devices without a name or with another name are ignored, so the search keeps running
			// until a match or its timeout.
			if (info.getName() != null && info.getName().equals(PayConstants.deviceName)) {
				updateDialogDes("正在读取设备信息");
				find = true;
				mac = info.getIdentifier();
				Logger.d("-找到设备信息-");
				if (reader.isConnected()) {
					getSn();
				} else {
					reader.openDevice(info, new BaseMposListener() {
						@Override
						public void onConnectionSucess() {
							getSn();
						}

						@Override
						public void onConnectionFailed(Error error, String message) {
							showMessage("提示设备", "蓝牙连接失败,请重启App再试", SweetAlertDialog.WARNING_TYPE, false);
						}
					});
				}
			}
		}

		/**
		 * The returned info string is not used; success only releases the swipe intent, and
		 * failure shows the reader's message.
		 */
		final void getSn() {
			reader.getDeviceInfo(new BaseMposListener() {
				@Override
				public void onGetDeviceInfoSucess(String info) {
					startActivityForResult(intent, GET_CARDNO);
				}

				@Override
				public void onGetDeviceInfoFailed(Error error, String message) {
					showMessage("提示设备", message, SweetAlertDialog.WARNING_TYPE, false);
				}

			});
		}
	}
}
