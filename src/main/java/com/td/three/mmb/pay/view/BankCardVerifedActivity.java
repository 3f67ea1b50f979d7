/*
 * Lets the user photograph a bank card with a card-scanning camera screen, keeps the image as an
 * encoded string in PayConstants.authImage, and on submit either uploads the card authentication
 * data or queries rate settings and moves on to the card-swipe screen. The tag field links these
 * steps: it turns true only after an image comes back in onActivityResult, and submit does nothing
 * useful until then. When the launching intent carries tag "02", flag blocks the back key, hides
 * the amount view and makes submit upload directly. Otherwise RateTypeAsyncTask stores device and
 * rate data in PayConstants and, for one terminal setup, getDeviceMac first searches for the
 * Bluetooth reader and registers its MAC before the swipe screen starts.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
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

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 银行卡认证
 */
public class BankCardVerifedActivity extends BaseActivity {
	private ImageView iv_bank_card_pic;
	private String localTempImgFileName = "temp_pic.jpg";
	private Button btn_submit_certification;

	private CommonTitleBar bank_card_verifed_title;
	private TextView tv_bank_money;
	public String action;

	/**
	 * Set true only in onActivityResult once an image has been received; the submit button checks
	 * it before doing anything.
	 */
	boolean tag;// 开关
	/**
	 * When true, the back key and the title-bar back action are disabled, the amount view is
	 * hidden, and submit skips the rate query.
	 */
	boolean flag = false;// tag为02时为true

	/**
	 * Only ADD_BANK_FRONT is matched in onActivityResult; the card scanner uses request code 1
	 * instead.
	 */
	private final int ADD_ID_CARD_FRONT = 101;
	private final int ADD_ID_CARD_SIDE = 102;
	private final int ADD_BANK_FRONT = 103;

	private String resultPicAll;
	private byte[] resultBitmapArray;
	private String bitmapPath;
	Bitmap bitmap = null;
	/**
	 * Parallel arrays filled from the NODE entries of the rate response; index i in each refers to
	 * the same channel, and they start empty.
	 */
	private String[] rateTypes = {};
	private String[] rateTypeIDs = {};
	private String[] rateValues = {};
	/**
	 * Reset to a fixed fill value at the start of every onActivityResult and replaced by the
	 * scanned card number only when the scanner reports code 2.
	 */
	private String readCardNo;
	private String idFront;
	private String idSide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Step marker kept in shared static state; set again on submit.
		PayConstants.currentStep = "1";
		setContentView(R.layout.activity_bank_card_verifed);
		
		String type = getIntent().getStringExtra("tag");
		if(type!=null&&type.equals("02")){
			flag = true;
		}
		initViews();
	}

	private void initViews() {
		iv_bank_card_pic = (ImageView) findViewById(R.id.iv_bank_card_pic);
		bank_card_verifed_title = (CommonTitleBar) findViewById(R.id.bank_card_verifed_title);
		bank_card_verifed_title.setActName("银行卡认证");
		bank_card_verifed_title.setCanClickDestory(this, !flag);// flag为true时屏蔽返回
		btn_submit_certification = (Button) findViewById(R.id.btn_submit_certification);
		tv_bank_money = (TextView) findViewById(R.id.tv_bank_money);
		if(flag){
			tv_bank_money.setVisibility(View.GONE);
		}
		// 点击进入相机拍照
		iv_bank_card_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 routes the scanner's reply to the second branch of
				// onActivityResult, which reads Success, PicR, PicAll, StringS and the crop
				// extras.
				Intent it = new Intent(BankCardVerifedActivity.this,
						ScanCamera.class);
				it.putExtra("devCode", "YOUR_SCAN_DEV_CODE");
				it.putExtra("ReturnAciton", "");
				it.putExtra("ResultAciton", "");
				startActivityForResult(it, 1);
			}
		});
		//提交认证信息
		btn_submit_certification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tag) {// 成功拍摄照片之后才可点击提交
					PayConstants.currentStep = "1";
					if(flag){// 跳过费率查询
						upLoadBankInfo();
					}else{
						RateTypeAsyncTask rate = new RateTypeAsyncTask();
						// Fills the shared username from preferences when it is empty; the task
						// itself is given the preference value directly.
						if (PayConstants.username == null
								|| "".equals(PayConstants.username)) {
							PayConstants.username = AppContext.sharedPref
									.getSharePrefString("username", "");
						}
						rate.execute(AppContext.sharedPref
								.getSharePrefString("username"));
					}
				} else {
					T.ss("请拍照后点击确认按钮!");
				}
			}
		});

	}

	/** 拍照 */
	private void takePicture(int code) {
		// Launches the system camera so it writes the photo into the temp file that getBitmap
		// later reads; the result comes back under the given request code.
		File dir = Files.mkdir(this);// 创建存放照片的文件夹
		Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
		Uri uri = Uri.fromFile(new File(dir, localTempImgFileName));
		intent1.putExtra("orientation", 0);
		intent1.putExtra("output", uri);
		startActivityForResult(intent1, code);
	}

	private Drawable getBitmap(int xx) {

		File dir = Files.mkdir(this);// 创建存放照片的文件夹
		File p = new File(dir.getAbsoluteFile(), localTempImgFileName);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes every eighth pixel in each dimension, so a 4000x3000 photo becomes 500x375,
		// which keeps memory use low.
		options.inSampleSize = 8;
		options.outHeight = 500;
		options.outWidth = 500;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(p.getAbsolutePath(), options);
		BitmapDrawable bmpDraw = new BitmapDrawable(bm);

		if (xx == ADD_BANK_FRONT) {
			// Only the bank-front capture is encoded, at quality 35, into the shared image string
			// that upLoadBankInfo sends.
			PayConstants.authImage = BitmapUtil.Bitmap2String(bm, 35);

		}
		return bmpDraw;

	}

	private int getVersion() {
		// Returns 0 when the package info cannot be read, so the rate query then reports version
		// 0.
		int i = 0;
		try {
			PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
			i=p.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/** 上传银行卡信息 */
	final void upLoadBankInfo() {
		// 从上一个页面接收消息
		String bankCardType = getIntent().getStringExtra("BANKCARDTYPE");
		// These values come from the intent that opened this screen and are posted as they are,
		// null included.
		String bankCardCode = getIntent().getStringExtra("BANKCARDCODE");
		String prdordno = getIntent().getStringExtra("PRDORDNO");
		String money = getIntent().getStringExtra("money");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("BANKCARDTYPE", bankCardType);
		params.put("BANKCARDCODE", bankCardCode);
		params.put("MONEY", money);
		params.put("PRDORDNO", prdordno);
		// Set by getBitmap or onActivityResult after a capture; READ_CARD_NO is either the scanned
		// number or the fill value from onActivityResult.
		params.put("AUTHIMG", PayConstants.authImage);
		params.put("READ_CARD_NO", readCardNo);
		String url = "https://pay.example/RMobPay/insertBankCardAuthInfo.xml";
		// The loading dialog is shown in onStart and always dismissed in onFinish, whichever
		// result callback runs.
		HttpRequests.post(this, url, params, new AsyncHttpResponseHandler() {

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
			public void onSuccess(int statusCode, Header[] arg1, byte[] result) {
				// The body is XML; it is parsed into a map and only the RSPCOD value decides
				// success.
				if (result != null) {
					String res = new String(result);
					org.dom4j.Document doc;
					try {
						doc = DocumentHelper.parseText(res);
						Map<String, Object> valueMap = XmlResponseParser
								.toMap(doc);
						Object code = valueMap.get("RSPCOD");
						if (code.equals("000000")) {
							// On success a dialog is shown, and confirming it returns to the main
							// tab screen.
							SweetAlertDialog swAlertDialog = new SweetAlertDialog(
									BankCardVerifedActivity.this,
									2);
							swAlertDialog.setTitleText("提示")
									.setContentText("您的银行卡认证申请已提交，系统审核完成后将下发短信通知您")
									.setConfirmText("确定")
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismissWithAnimation();
											// 返回主页面
											Intent i = new Intent(
													BankCardVerifedActivity.this,
													TabMainActivity.class);
											// CLEAR_TOP finishes the activities stacked above an
											// existing main tab screen, this one included, instead
											// of adding another copy.
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									}).show();
							T.ss("上传信息成功!");
						} else {
							T.ss("上传失败");
						}
					} catch (DocumentException e) {
						// An unparseable reply is only logged, so the user sees neither toast.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// Any HTTP failure is reported as an image upload failure.
				T.ss("图片上传失败");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset before checking the request so every result path starts from the same card number.
		readCardNo = "FFFFFFFFFFFFFFFF";
		if (requestCode == ADD_BANK_FRONT && resultCode == RESULT_OK) {
			tag = true;
			// 由源文件返回的bitmap对象
			iv_bank_card_pic.setBackground(getBitmap(ADD_BANK_FRONT));
		} else if (requestCode == 1 && data != null) {
			int res = data.getIntExtra("Success", 0);
			if (2 == res) {

				resultBitmapArray = data.getByteArrayExtra("PicR");
				resultPicAll = data.getStringExtra("PicAll");
				char[] result = data.getCharArrayExtra("StringR");
				readCardNo = data.getStringExtra("StringS");
				// Spaces are removed, so "6222 0000 1111" becomes "622200001111" before it is
				// sent.
				readCardNo = StringUtils.getStrWithoutBlank(readCardNo);
				String cardno = data.getStringExtra("devCode");

				if (null != result) {
					String str = String.valueOf(result);
					String info[] = str.split(" ");

				}

				if (resultPicAll != null) {
					// The full image is decoded, shown in the card view, and encoded at quality 35
					// for upload.
					bitmap = BitmapFactory.decodeFile(resultPicAll);

					iv_bank_card_pic.setImageBitmap(bitmap);

					PayConstants.authImage = BitmapUtil.Bitmap2String(bitmap, 35);

				}

				tag = true;
			} else if (3 == res) {
				bitmapPath = data.getStringExtra("Path");

				int l = data.getIntExtra("l", -1);
				int t = data.getIntExtra("t", -1);

				int w = data.getIntExtra("w", -1);
				int h = data.getIntExtra("h", -1);

				bitmap = BitmapFactory.decodeFile(bitmapPath);

				// Cuts the rectangle out of the decoded image, e.g. l=10, t=20, w=300, h=200 gives
				// a 300x200 bitmap whose corner is at (10,20) of the source.
				bitmap = Bitmap.createBitmap(bitmap, l, t, w, h);

				// 显示
				iv_bank_card_pic.setImageBitmap(bitmap);

				PayConstants.authImage = BitmapUtil.Bitmap2String(bitmap, 35);

				tag = true;
			}

		}
	}
	
	/**
	 * Runs the rate query off the main thread; onPreExecute and onPostExecute run on the UI
	 * thread, so dialogs and navigation happen there.
	 */
	class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>>{

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> loginResult = null;
			HashMap<String, Object> parames = new HashMap<String, Object>();
			parames.put("USRMP", params[0]);
			// The installed version code is sent along with the user's phone number.
			parames.put("APP_VERSION", getVersion());
			String url = "https://pay.example/RMobPay/800245.xml";// 费率查询接口
			loginResult = ApiClient.postForXmlMap(url, parames);

			return loginResult;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					PayConstants.rateFlag = "1";// 1代表已获取过费率信息
					PayConstants.hasRateInfo = true;// true为已获取

					// Builds the reader description from BLUENAME and BLUEMAC; TER_PHONE_TYPE "03"
					// selects the audio jack channel and any other value, empty included, selects
					// Bluetooth.
					DeviceInfo info = new DeviceInfo();
					info.setName(StringUtils.toString(result.get("BLUENAME")));
					info.setIdentifier(StringUtils.toString(result.get("BLUEMAC")));
					if(result.get("FILED1") == null){
						PayConstants.field1 = "";
					}else{
						PayConstants.field1 = result.get("FILED1").toString();
					}
					if(result.get("TER_PHONE_TYPE") == null){
						PayConstants.terPhoneType = "";
					}else{
						PayConstants.terPhoneType = result.get("TER_PHONE_TYPE").toString();
					}
					if(PayConstants.terPhoneType.equals("03")){
						info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
					}else{
						info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = info;
					String root = result.get("ROOT").toString();
					// The stored root path is replaced only when the response gives a non-empty
					// one.
					if (!TextUtils.isEmpty(root))
						PayConstants.rootPath = root;
					// NODE can arrive as a list of maps or as one map, and both shapes fill the
					// arrays; two NODE entries give arrays of length 2, one entry gives length 1.
					if (result.get("NODE") instanceof List) {
						List<HashMap<String, Object>> objList = (List<HashMap<String, Object>>) result
								.get("NODE");
						rateTypes = new String[objList.size()];
						rateTypeIDs = new String[objList.size()];
						rateValues = new String[objList.size()];
						for (int i = 0; i < objList.size(); i++) {
							HashMap<String, Object> maps = objList.get(i);
							rateTypes[i] = "" + maps.get("CHANNELNAME");
							rateValues[i] = "" + maps.get("CHANNELVALUE");
							rateTypeIDs[i] = "" + maps.get("CHANNELCODE");
						}
					} else if (result.get("NODE") instanceof Map) {
						HashMap<String, Object> maps = (HashMap<String, Object>) result
								.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs = new String[1];
						rateValues = new String[1];
						rateTypes[0] = "" + maps.get("CHANNELNAME");
						rateTypeIDs[0] = "" + maps.get("CHANNELCODE");

						rateValues[0] = "" + maps.get("CHANNELVALUE");
					}
					// Navigation happens only when at least one channel was parsed, and
					// gotoNextPage uses the first one.
					if (rateTypeIDs.length > 0) {
						gotoNextPage();
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// Code 099990 is passed to the base class login check instead of showing a
					// message.
					checkLogin();
				} else {
					// Any other code clears the names and values and shows the server message.
					rateTypes = new String[0];
					rateValues = new String[0];
					Toast.makeText(BankCardVerifedActivity.this,
							Utils.toS(result.get("RSPMSG")), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(BankCardVerifedActivity.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
			// The dialog dismissal is wrapped so an exception there does not escape onPostExecute.
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Builds the swipe-screen intent with transaction type 04, amount "5", the first rate ID
		 * and the card number, and starts it unless the MAC must be found first.
		 */
		private void gotoNextPage() {
			Intent i = new Intent();
			i.setAction(action);
			i.putExtra("tratyp", "04");
			i.putExtra("rateType", rateTypeIDs[0]);
			i.putExtra("readCardNo", readCardNo);
			i.putExtra("BRUSH_INTENT", "刷卡支付");
			i.putExtra("TXAMT", "5");
			if(PayConstants.field1.equals("03")){
				i.setClass(BankCardVerifedActivity.this, SwingLDCardActivity.class);
			}else{
				i.setClass(BankCardVerifedActivity.this, SwingLDCardActivity.class);
				// For field1 "01" with terminal type "04" and no MAC from the server, the intent
				// is handed to getDeviceMac, which starts it only after the device is found and
				// registered.
				if(PayConstants.field1.equals("01") && PayConstants.terPhoneType.equals("04") && TextUtils.isEmpty(PayConstants.deviceInfo.getIdentifier())){
					getDeviceMac mac = new getDeviceMac(i);
					return;
				}
			}
			startActivity(i);
		}
		
	}
	/**
	 * 利用搜索蓝牙MAC
	 */
	public class getDeviceMac implements CommunicationManagerBase.DeviceSearchListener {
		/**
		 * find turns true when a device with the expected name is seen, and mac keeps its
		 * identifier for registration and the final DeviceInfo.
		 */
		private boolean find = false;
		private LandiMPos reader;
		Intent intent ;
		String mac ;
		
		public getDeviceMac(Intent i) {
			System.out.println("devicename=="+PayConstants.deviceName);
			intent = i;
			reader = LandiMPos.getInstance(getApplicationContext());
			// Starts the reader search for 60000 ms, one minute, with this object receiving the
			// discovery callbacks.
			reader.startSearchDev(this, false, true, 60000L);
			showLoadingDialog("正在扫描设备");
		}

		@Override
		public void discoverComplete() {
			// A warning is shown only when the search ends with no matching device.
			if (!find && TextUtils.isEmpty(mac)) {
				showMessage("提示", "未找到设备,请先断开连接", SweetAlertDialog.WARNING_TYPE, false);
			}
		}

		@Override
		public void discoverOneDevice(DeviceInfo deviceInfo) {
							// 根据设备名称匹配设备
					if (deviceInfo.getName() != null && deviceInfo.getName().equals(PayConstants.deviceName)) {
						// A device is matched only by its name equalling PayConstants.deviceName;
						// if the reader is already connected its serial is read at once, otherwise
						// the device is opened first.
						updateDialogDes("正在读取设备信息");
						find = true;// 找到
						mac = deviceInfo.getIdentifier();
						Logger.d("-找到设备信息-");
						if(reader.isConnected()){
							getSn();
						}else{
							reader.openDevice(deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
								
								@Override
								public void openSucc() {
									getSn();
								}
								
								@Override
								public void openFail() {
									showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
								}
							});
						}
					}
		}

		/**
		 * Reads the reader's serial number and posts it with the MAC and phone number; on code
		 * 000000 it stores the MAC and a Bluetooth DeviceInfo in PayConstants, then starts the
		 * swipe intent built by gotoNextPage.
		 */
		final void getSn() {
			reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo mposDeviceInfo) {
					Logger.d("--deviceSn=--" + mposDeviceInfo.deviceSN);
					HashMap<String, Object> parames = new HashMap<String, Object>();
					parames.put("TER_NO", mposDeviceInfo.deviceSN);
					parames.put("BLUEMAC", mac);
					parames.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
					String url = "https://pay.example/RMobPay/8002451.xml";
					HttpRequests.post(BankCardVerifedActivity.this, url, parames,
							new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									super.onStart();
									showLoadingDialog("正在获取设备信息");
								}

								@Override
								public void onFinish() {
									super.onFinish();
									dismissLoadingDialog();
								}

								@Override
								public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
									Map<String, Object> loginResult;
									org.dom4j.Document doc;
									try {
										String result = new String(responseBody);
										doc = DocumentHelper.parseText(result);
										loginResult = XmlResponseParser.toMap(doc);
										if ("000000".equals(loginResult.get("RSPCOD"))) {// 返回码为000000查询成功
											PayConstants.deviceMac = mac;
											DeviceInfo info = new DeviceInfo();
											info.setName(PayConstants.deviceName);
											info.setIdentifier(mac);
											info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH );
											PayConstants.deviceInfo = info;
											startActivity(intent);
										} else {// 查询失败
											// On any other code the server message is shown and
											// the swipe screen is not started.
											T.ss(BankCardVerifedActivity.this, loginResult.get("RSPMSG") + "");
										}
									} catch (DocumentException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] header, byte[] responseBody,
										Throwable error) {
									// Network failures are passed to the base class handler with
									// the status code and error.
									netWorkError(statusCode, error);
								}
							});
				}

				@Override
				public void onError(int errorCode, String message) {
					showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
				}

			});

		}
	}
	/**
	 * 点击后退键的处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When flag is set the back key is consumed, so the user cannot leave this screen that
		// way.
		if(keyCode == KeyEvent.KEYCODE_BACK && flag){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
