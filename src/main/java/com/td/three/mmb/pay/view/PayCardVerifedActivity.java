/*
 * Lets the user photograph a bank card, either through ScanCamera (request 1) or the system camera
 * (request 103), shows the picture and stores it encoded in the shared PayConstants.authImage. A
 * picture result sets tag, and tag gates the submit button. When the launching intent's "tag"
 * extra is "02", submit posts the card details and picture with upLoadBankInfo. Otherwise
 * RateTypeAsyncTask queries rate channels and fills several PayConstants fields, then opens
 * SwintCardForCreditcardActivity. In one device configuration a getDeviceMac object first searches
 * for the named reader and registers its serial and MAC before that screen opens. Picture, rate
 * and device state are shared through PayConstants static fields, so the next screens read what
 * this activity last wrote.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.swing.SwintCardForCreditcardActivity;
import com.td.three.mmb.pay.tool.Logger;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.dalbelia.bankcard.camera.ScanCamera;
import com.xyf.app.ts.pay.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Screen state lives in instance fields, while results needed by later screens are written to
 * PayConstants, which outlives this activity.
 */
public class PayCardVerifedActivity extends BaseActivity {

	private Button btn_submit_certification;
	private TextView tv_bank_money;
	private CommonTitleBar bank_card_verifed_title;

	// 用于保存拍照结果的图片
	private String localTempImgFileName = "temp_pic.jpg";
	/**
	 * True only when the "tag" extra is "02": the back key and title back are blocked, the amount
	 * text is hidden, and submit uploads directly instead of querying rates.
	 */
	boolean flag = false;

	private final int ADD_ID_CARD_FRONT = 101;// 添加身份证正面
	private final int ADD_ID_CARD_SIDE = 102;// 添加身份证反面
	private final int ADD_BANK_FRONT = 103;// 添加银行卡正面
	/**
	 * 存放银行卡照片二进制的数据
	 */
	private byte[] resultBitmapArray;
	/**
	 * 存放原始照片的路径
	 */
	private String resultPicAll;
	/**
	 * 存放银行卡号
	 */
	private String readCardNo;
	/**
	 * 银行卡图片的路径
	 */
	private String bitmapPath;

	private String idFront;
	private String idSide;

	public String action;

	private ImageView iv_bank_card_pic;

	Bitmap bitmap = null;

	/**
	 * Stays false until onActivityResult accepts a picture; while false, submit only shows a hint
	 * and sends nothing.
	 */
	boolean tag;

	/**
	 * Start as empty arrays, so the length check in onPostExecute sees 0 when NODE is neither a
	 * List nor a Map.
	 */
	private String[] rateTypes = new String[0];
	private String[] rateTypeIDs = new String[0];
	private String[] rateValues = new String[0];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayConstants.currentStep = "2";
		setContentView(R.layout.activity_pay_card_verifed);
		// The null check comes first, so a missing extra leaves flag false rather than throwing.
		String tt = getIntent().getStringExtra("tag");
		if (tt != null && tt.equals("02")) {
			flag = true;
		}
		initViews();
	}

	private void initViews() {
		iv_bank_card_pic = (ImageView) findViewById(R.id.iv_pay_bank_card_pic);
		bank_card_verifed_title = (CommonTitleBar) findViewById(R.id.pay_bank_card_verifed_title);
		bank_card_verifed_title.setActName("刷卡认证");
		// flag 为 true 时屏蔽返回
		bank_card_verifed_title.setCanClickDestory(this, !flag);
		btn_submit_certification = (Button) findViewById(R.id.btn_submit_pay_certification);
		tv_bank_money = (TextView) findViewById(R.id.tv_pay_bank_money);
		if (flag) {
			tv_bank_money.setVisibility(View.GONE);
		}

		iv_bank_card_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 routes the reply to the ScanCamera branch of onActivityResult,
				// where the "Success" extra (2 or 3) decides how the picture is read.
				Intent intent = new Intent(PayCardVerifedActivity.this,
						ScanCamera.class);
				intent.putExtra("devCode", "DEV_CODE_PLACEHOLDER");
				intent.putExtra("ReturnAciton", "");// 返回按钮跳转的Activity
				intent.putExtra("ResultAciton", "");// 点击扫描后跳转的Activity
				startActivityForResult(intent, 1);
			}
		});

		btn_submit_certification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// tag is set only by onActivityResult, so a picture must have come back before
				// either upload or rate query can start.
				if (tag) {
					PayConstants.currentStep="2";
					if (flag) {
						upLoadBankInfo();
					} else {
						// Non-"02" path: the rate query must succeed before the swipe screen is
						// opened from onPostExecute.
						RateTypeAsyncTask task = new RateTypeAsyncTask();
						// userMobile falls back to the stored username, with "" as its default. The
						// task itself always sends the stored username.
						if (PayConstants.userMobile == null
								|| "".equals(PayConstants.userMobile)) {
							PayConstants.userMobile = AppContext.sharedPref
									.getSharePrefString("username",
											"");
						}

						task.execute(AppContext.sharedPref
								.getSharePrefString("username"));
					}
				} else {
					T.ss("请拍照后点击确认按钮!");
				}

			}
		});

	}

	/**
	 * The capture is written to localTempImgFileName inside the Files.mkdir directory, and
	 * getBitmap reads that same name back, so the two must keep using one file name;
	 * onActivityResult decodes the file only for request code ADD_BANK_FRONT.
	 */
	private void takePicture(final int requestCode) {
		File imgFileDir = Files.mkdir(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imgFileUri = Uri.fromFile(new File(imgFileDir, localTempImgFileName));
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgFileUri);
		startActivityForResult(intent, requestCode);
	}

	private Drawable getBitmap(int index) {
		BitmapDrawable bitmapDrawable = null;
		File imgFileDir = Files.mkdir(this);
		File localTempImgFile = new File(imgFileDir.getAbsoluteFile(),
				localTempImgFileName);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 8 decodes every eighth pixel in each direction, e.g. a 4000x3000 photo
		// becomes 500x375, keeping memory small for the preview and encoding.
		opts.inSampleSize = 8;
		opts.outHeight = 500;
		opts.outWidth = 500;
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(
				localTempImgFile.getAbsolutePath(), opts);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (index == ADD_BANK_FRONT) {

			// Only the bank-front request stores BitmapUtil.Bitmap2String(bitmap, 35) into
			// authImage, which upLoadBankInfo later sends as AUTHIMG.
			PayConstants.authImage = BitmapUtil.Bitmap2String(bitmap, 35);// 刷卡认证图片
		}
		return bitmapDrawable;
	}

	/**
	 * Returns 0 if the package lookup throws; the value is sent as APP_VERSION in the rate query.
	 */
	private int getVersion() {
		int versioncode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versioncode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	/**
	 * 上传银行卡信息
	 */
	final void upLoadBankInfo() {
		// All order details come from the launching intent; a missing extra yields null, which is
		// put into the parameter map as is.
		String bankType = getIntent().getStringExtra("BANKCARDTYPE");
		String bankCard = getIntent().getStringExtra("BANKCARDCODE");
		String orderNum = getIntent().getStringExtra("PRDORDNO");
		String money = getIntent().getStringExtra("money");
		// 参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", PayConstants.userMobile);
		params.put("BANKCARDTYPE", bankType);// 银行卡类型
		params.put("BANKCARDCODE", bankCard);// 银行卡号
		params.put("MONEY", money);// 金额
		params.put("PRDORDNO", orderNum);
		params.put("AUTHIMG", PayConstants.authImage);// 刷卡认证图片

		// Holds whatever onActivityResult last set: the fixed literal, unless a ScanCamera
		// "Success" 2 reply replaced it with its StringS text after
		// StringUtils.getStrWithoutBlank.
		params.put("READ_CARD_NO", readCardNo);// 刷卡认证读取到的卡号

		HttpRequests.post(this,
				"https://api.example/RMobPay/insertBankCardAuthInfo.xml", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog("正在上传信息...");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismissLoadingDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A null body does nothing visible, though onFinish still closes the
						// loading dialog.
						if (responseBody != null) {
							try {
								String response = new String(responseBody);
								org.dom4j.Document document = DocumentHelper
										.parseText(response);
								Map<String, Object> map = XmlResponseParser
										.toMap(document);

								// Only RSPCOD "000000" counts as success; confirming the dialog
								// returns to TabMainActivity with FLAG_ACTIVITY_CLEAR_TOP so
								// activities above it are removed.
								if (map.get("RSPCOD").equals("000000")) {
									SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
											PayCardVerifedActivity.this,
											2);
									sweetAlertDialog
											.setTitleText("提示")
											.setContentText(
													"您的银行卡认证申请已提交，系统审核完成后将下发短信通知您")
											.setConfirmText("确定")
											.setConfirmClickListener(
													new SweetAlertDialog.OnSweetClickListener() {
														public void onClick(
																SweetAlertDialog dialog) {
															dialog.dismissWithAnimation();
															Intent it = new Intent(
																	PayCardVerifedActivity.this,
																	TabMainActivity.class);
															it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(it);
														}
													}).show();

									T.ss("上传信息成功!");
								} else {
									T.ss("上传失败");
								}

							} catch (DocumentException e) {
								// A reply that is not valid XML is only logged; the user gets no
								// toast, but onFinish still dismisses the dialog.
								e.printStackTrace();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset on every result before any branch, so any reply other than a ScanCamera "Success"
		// 2 leaves this fixed value to be sent as READ_CARD_NO.
		readCardNo = "FFFFFFFFFFFFFFFF";
		// System camera path: only RESULT_OK for the bank-front request decodes the temp file and
		// marks the picture as taken.
		if (requestCode == ADD_BANK_FRONT && resultCode == Activity.RESULT_OK) {
			tag = true;
			iv_bank_card_pic.setBackground(getBitmap(ADD_BANK_FRONT));
		} else if (requestCode == 1 && data != null) {
			int intExtra = data
					.getIntExtra("Success", 0);

			// "Success" 2 carries the full picture path in PicAll and the card number in StringS;
			// the picture is shown and encoded into authImage the same way as the camera path.
			if (2 == intExtra) {
				resultBitmapArray = data
						.getByteArrayExtra("PicR");
				resultPicAll = data
						.getStringExtra("PicAll");
				char[] numberArr = data
						.getCharArrayExtra("StringR");

				readCardNo = StringUtils.getStrWithoutBlank(data
						.getStringExtra("StringS"));
				data.getStringExtra("devCode");
				if (numberArr != null) {
					String str = String.valueOf(numberArr);
					String[] StringArray = str.split(" ");
				}
				if (resultPicAll != null) {
					bitmap = BitmapFactory.decodeFile(resultPicAll);
					iv_bank_card_pic.setImageBitmap(bitmap);
					PayConstants.authImage = BitmapUtil
							.Bitmap2String(bitmap, 35);// 刷卡认证图片
				}
				// tag is set for this branch whether or not PicAll was present.
				tag = true;
			} else if (3 == intExtra) {
				bitmapPath = data.getStringExtra("Path");
				int l = data.getIntExtra("l", -1);
				int t = data.getIntExtra("t", -1);
				int w = data.getIntExtra("w", -1);
				int h = data.getIntExtra("h", -1);

				bitmap = BitmapFactory.decodeFile(bitmapPath);
				bitmap = Bitmap.createBitmap(bitmap, l, t, w, h);
				iv_bank_card_pic.setImageBitmap(bitmap);
				PayConstants.authImage = BitmapUtil.Bitmap2String(bitmap, 35);// 刷卡认证图片
				tag = true;
			}
		}
	}

	// 返回键不可点击
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key only while flag is set; every other key, and back when flag is
		// false, goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && flag) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// ---------费率类型查询
	class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * Shows the loading dialog before the background request; onPostExecute closes it on every
		 * outcome.
		 */
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", params[0]);
			request.put("APP_VERSION", getVersion());
			String REQUEST_URL = "https://api.example/RMobPay/800245.xml";
			return ApiClient.postForXmlMap(REQUEST_URL, request);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				// On success the server's reader name, MAC and channel settings are written into
				// PayConstants for the next screens.
				if ("000000".equals(result.get("RSPCOD"))) {
					DeviceInfo info = new DeviceInfo();
					info.setName(StringUtils.toString(result.get("BLUENAME")));
					info.setIdentifier(StringUtils
							.toString(result.get("BLUEMAC")));
					// The key is read as spelled, "FILED1"; a missing value becomes "" so the
					// equals calls in gotoNextPage work on a non-null string.
					if (result.get("FILED1") == null) {
						PayConstants.field1 = "";
					} else {
						PayConstants.field1 = result.get("FILED1").toString();
					}
					if (result.get("TER_PHONE_TYPE") == null) {
						PayConstants.terPhoneType = "";
					} else {
						PayConstants.terPhoneType = result
								.get("TER_PHONE_TYPE").toString();
					}

					// Phone type "03" selects the audio jack channel; any other value, including
					// "", selects Bluetooth.
					if (PayConstants.terPhoneType.equals("03")) {
						info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
					} else {
						info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = info;

					String root = result.get("ROOT").toString();
					// root is replaced only by a non-empty ROOT, so an earlier value survives
					// an empty one.
					if (!TextUtils.isEmpty(root)) {
						PayConstants.root = root;
					}
					// NODE is a List when the reply has several channel entries and a single Map
					// when it has one; both shapes fill the three arrays at matching indexes, e.g.
					// two entries give arrays of length 2.
					if (result.get("NODE") instanceof List) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) result
								.get("NODE");
						rateTypes = new String[list.size()];
						rateTypeIDs = new String[list.size()];
						rateValues = new String[list.size()];

						for (int i = 0; i < list.size(); i++) {
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (HashMap<String, Object>) list
									.get(i);
							// Concatenating with "" turns a missing key into the text "null"
							// rather than a null element.
							rateTypes[i] = map.get("CHANNELNAME") + "";
							rateValues[i] = map.get("CHANNELVALUE") + "";
							rateTypeIDs[i] = map.get("CHANNELCODE") + "";
						}
					} else if (result.get("NODE") instanceof Map) {
						Map<String, Object> map = (HashMap<String, Object>) result
								.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs = new String[1];
						rateValues = new String[1];

						rateTypes[0] = map.get("CHANNELNAME") + "";
						rateTypeIDs[0] = map.get("CHANNELCODE") + "";
						rateValues[0] = map.get("CHANNELVALUE") + "";
					}
					// Only rateTypeIDs[0] is used later; an empty list shows a retry toast and
					// stays on this screen.
					if (rateTypeIDs.length > 0) {
						gotoNextPage();
					} else {
						Toast.makeText(PayCardVerifedActivity.this,
								"未获取到费率类型，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				} else if ("099990".equals(result
						.get("RSPCOD"))) {
					checkLogin();
				} else {
					// Other codes clear rateTypes and rateValues and show RSPMSG; rateTypeIDs
					// keeps its earlier contents.
					rateTypes = new String[0];
					rateValues = new String[0];
					Toast.makeText(PayCardVerifedActivity.this,
							Utils.toS((result.get("RSPMSG"))),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PayCardVerifedActivity.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
			// Runs after every branch, including the null result; an exception from closing the
			// dialog is only logged.
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * The extras are fixed values, and both branches target SwintCardForCreditcardActivity.
		 * Only when field1 is "01", terPhoneType is "04" and the device identifier is empty is the
		 * start deferred to getDeviceMac, which starts the same intent once the server accepts the
		 * reader.
		 */
		private void gotoNextPage(){
			Intent intent = new Intent();
			// Uses the activity's public action field as the intent action, together with the
			// class set below.
			intent.setAction(action);
			intent.putExtra("tratyp", "04");
			intent.putExtra("rateType", rateTypeIDs[0]);
			intent.putExtra("readCardNo", readCardNo);
			intent.putExtra("BRUSH_INTENT", "刷卡支付");
			intent.putExtra("TXAMT", "5");
			intent.putExtra("payCardTag", 1);
			if (PayConstants.field1.equals("03")) {
				intent.setClass(PayCardVerifedActivity.this,
						SwintCardForCreditcardActivity.class);
			} else {
				intent.setClass(PayCardVerifedActivity.this,
						SwintCardForCreditcardActivity.class);
				if (PayConstants.field1.equals("01")) {
					if (PayConstants.terPhoneType.equals("04")) {
						if (TextUtils.isEmpty(PayConstants.deviceInfo
								.getIdentifier())) {
							// Constructing getDeviceMac starts the reader search at once;
							// returning here means the intent is started only from that object's
							// success handler.
							new getDeviceMac(intent);
							return;
						}
					}
				}
			}
			startActivity(intent);
		}

	}
	/**
	 * Device lookup for the swipe screen: the constructor starts a search, a device whose name
	 * matches PayConstants.deviceName is opened or reused, getSn reads its serial, the server
	 * registers serial and MAC, and only then is the stored intent started.
	 */
	public class getDeviceMac implements CommunicationManagerBase.DeviceSearchListener {

        private LandiMPos reader;
        /**
         * Set only when a device name matches; discoverComplete uses find and mac to decide
         * whether to warn.
         */
        private boolean find = false;
        Intent intent;
        /**
         * MAC of the matched device, later sent as BLUEMAC and saved into PayConstants on success.
         */
        String mac;

        public getDeviceMac(Intent in) {
            intent = in;
            reader = LandiMPos.getInstance(getApplicationContext());
            reader.startSearchDev(this, false, true, 60000L);
            // The dialog text is updated once a device is found and replaced by the request dialog
            // in getSn.
            showLoadingDialog("正在扫描设备");
        }

        @Override
        public void discoverComplete() {
            // The hint appears only when no device named deviceName was seen during the search.
            if (!find && TextUtils.isEmpty(mac)) {
                showMessage("提示", "未找到设备,请先断开连接", SweetAlertDialog.WARNING_TYPE, false);
            }
        }

        @Override
        public void discoverOneDevice(DeviceInfo info) {
            // Devices that report no name are skipped before the equals call.
            if (info.getName() != null) {
                // Devices whose name differs from deviceName are ignored. An already connected
                // reader is read directly without reopening it.
                if (info.getName().equals(PayConstants.deviceName)) {
                    updateDialogDes("正在读取设备信息");
                    find = true;
                    mac = info.getIdentifier();
                    Logger.d("-找到设备信息-");
                    if (reader.isConnected()) {
                        getSn();
                    } else {
                        reader.openDevice(info, new BasicReaderListeners.OpenDeviceListener() {

                            @Override
                            public void openSucc() {
                                getSn();
                            }

                            @Override
                            public void openFail() {
                                // A failed open only shows an error; the search is not restarted
                                // and the intent is not started.
                                showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Needs an open reader; called either directly when already connected or from openSucc.
         */
        final void getSn() {
            reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

                @Override
                public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
                    Logger.d("--deviceSn=--" + deviceInfo.deviceSN);
                    final Map<String, Object> request2 = new HashMap<String, Object>();
                    // Sends the reader serial and the found MAC for the stored user. Only on
                    // "000000" is deviceInfo replaced with deviceName, this MAC and Bluetooth
                    // before the next screen starts, so that screen sees the new device.
                    request2.put("TER_NO", deviceInfo.deviceSN);
                    request2.put("BLUEMAC", mac);
                    request2.put(
                            "USRMP",
                            AppContext.sharedPref
                                    .getSharePrefString("username"));
                    HttpRequests.post(PayCardVerifedActivity.this,
                            "https://api.example/RMobPay/8002451.xml",
                            request2, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    showLoadingDialog("正在获取设备信息");
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                                    // A malformed reply is only logged; the loading dialog still
                                    // closes in onFinish.
                                    try {
                                        Map<String, Object> result = XmlResponseParser
                                                .toMap(DocumentHelper
                                                        .parseText(new String(
                                                                responseBody)));
                                        if ("000000"
                                                .equals(result.get("RSPCOD"))) {
                                            PayConstants.deviceMac = mac;
                                            DeviceInfo info = new DeviceInfo();
                                            info.setName(PayConstants.deviceName);// 蓝牙名称
                                            info.setIdentifier(mac);// 蓝牙MAC
                                            info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                                            PayConstants.deviceInfo = info;
                                            // Starts the intent built by gotoNextPage, now with
                                            // deviceInfo pointing at the registered reader.
                                            startActivity(intent);
                                        } else {
                                            // Any other code shows the server's RSPMSG, and the
                                            // swipe screen is not opened.
                                            T.ss(
                                                    PayCardVerifedActivity.this,
                                                    result.get("RSPMSG") + "");
                                        }
                                    } catch (DocumentException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                        byte[] responseBody, Throwable error) {
                                    // Transport failures go to the base activity's netWorkError
                                    // with the status code and error.
                                    netWorkError(statusCode, error);
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    dismissLoadingDialog();
                                }
                            });
                }

                @Override
                public void onError(int errcode, String msg) {
                    // A serial read error shows the same message as a failed open, and the server
                    // is not contacted.
                    showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
                }
            });
        }
    }
}
