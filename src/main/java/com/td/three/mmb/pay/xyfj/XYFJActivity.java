/*
 * Amount entry screen for taking a payment. An on-screen keypad edits amountEdit, and
 * validateAmount checks the value against per-transaction limits fetched by LimitQueryTask. The
 * two pay buttons then open either the camera scanner or FKMActivity with the formatted amount.
 * DeviceInitTask loads terminal details into PayConstants, and for one terminal kind initDevice
 * wires DeviceApi to ConnectHandler. Most state is shared through static PayConstants fields
 * (orderAmount, jumpFlag, terminalType, deviceInfo) and through AppContext.deviceApi.
 */
package com.td.three.mmb.pay.xyfj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.fenletro.app.zxing.MipcaActivityCapture;
import com.td.three.mmb.pay.callback.DeviceEventDelegate;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.PermissionTool;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.cylalix.mpos.api.DeviceApi;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

public class XYFJActivity extends BaseActivity implements View.OnClickListener {
	private static final int DEVICE_MODE = 0x01;
	private Button backspaceButton;
	private String alipayCode;
	private String wechatCode;
	private Button oneButton;
	private Button twoButton;
	private Button threeButton;
	private Button fourButton;
	private Button fiveButton;
	private Button sixButton;
	private Button sevenButton;
	private Button eightButton;
	private Button nineButton;
	private Button zeroButton;
	private Button dotButton;
	private Button systemButton;
	private Button fkmButton;
	/**
	 * Package-private so AmountTextWatcher can write the mirrored amount here; initViews disables
	 * focus, so the field only displays.
	 */
	EditText showAmountEdit;
	EditText amountEdit;
	/**
	 * The live Editable behind amountEdit: keypad inserts and deletes go through it, so each edit
	 * still fires amountWatcher.
	 */
	private Editable amountEditable;
	private String amountText = "";
	private String appId;
	public DeviceApi deviceApi;
	public ConnectHandler connectHandler;
	public DeviceEventDelegate deviceDelegate;
	public String resultMessage;
	public Map<String, Object> extraParams;
	Handler handler = new ActivityHandler(this);
	/**
	 * Set only after ConnectHandler sees a successful connection; onDestroy checks and clears it,
	 * so ExitDeviceThread starts at most once per connection.
	 */
	private boolean needsDisconnect = false;
	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView minLimitView;
	private TextView maxLimitView;
	private String pendingText;
	private String deviceType;
	/**
	 * Limits in whole yuan, used by validateAmount and shown by initViews; LimitQueryTask replaces
	 * them when the server returns SINGLE_MAX or SINGLE_MIN, so these defaults hold until then or
	 * if the query fails.
	 */
	private int maxAmount = 30000;
	private int minAmount = 1;
	/**
	 * One non-cancellable dialog shared by every request this screen sends.
	 */
	ProgressDialog progressDialog;
	/**
	 * Always this, set in onCreate; used as the context for HttpRequests calls.
	 */
	XYFJActivity activity;
	TextWatcher amountWatcher = new AmountTextWatcher(this);

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.input_money);
		activity = this;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
		progressDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
		// initViews must run before queryLimit, because LimitQueryTask later writes into
		// minLimitView and maxLimitView.
		initViews();
		queryLimit();
		alipayCode = PayConstants.alipayCode;
		wechatCode = PayConstants.wechatCode;
		appId = ((AppContext) getApplication()).getToken();
		new DeviceInitTask().execute(appId);
		systemButton = (Button) findViewById(R.id.btn_sys);
		fkmButton = (Button) findViewById(R.id.btn_fkm);
		systemButton.setOnClickListener(this);
		fkmButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// jumpFlag FKMTOSCANPAY means the intent extras hold a scanned code under result and a
		// channel under sys_pay_way; the flag is reset first so the payment is submitted only once
		// even if the screen resumes again.
		if (PayConstants.jumpFlag != null && "" != PayConstants.jumpFlag
				&& PayConstants.jumpFlag.equals("FKMTOSCANPAY")) {
			PayConstants.jumpFlag = "";
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			String code = bundle.getString("result");
			String payType = bundle.getString("sys_pay_way");
			startScanPayment(payType, code);
		}
	}

	// 创建可以更新Ui的Handler
	protected void initDevice() {
		// Only terminal type 05 with phone type 01 uses DeviceApi; the same condition guards the
		// disconnect in onDestroy.
		if (PayConstants.terminalType.equals("05")
				&& PayConstants.terminalPhoneType.equals("01")) {
			connectHandler = new ConnectHandler();
			deviceApi = new DeviceApi(getApplicationContext(), DEVICE_MODE);
			// the receipt printer (PrintDataTask) prints through the app-wide handle
			AppContext.deviceApi = deviceApi;
			// The delegate, built on connectHandler, is attached before connectDevice so
			// connection results can reach ConnectHandler.
			deviceDelegate = new DeviceEventDelegate(connectHandler);
			deviceApi.setDelegate(deviceDelegate);
			// 连接设备
			connectDevice();
		}
	}

	/**
	 * 获取客户端版本号
	 */
    private int getVersionCode() {
        // Falls back to 0 when the package lookup fails, and that 0 is then sent as APP_VERSION.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

	private void queryLimit() {
		// The request runs in the background with the stored username; LimitQueryTask.applyLimit
		// applies the result on the UI thread.
		new LimitQueryTask().execute(AppContext.sharedPref.getSharePrefString("username"));
	}

	private void initViews() {
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_cashin);
		titleBar.setCanClickDestory(this, true);
		backButton = (LinearLayout) titleBar.findViewById(R.id.common_title_back);
		backButton.setOnClickListener(this);

		oneButton = (Button) findViewById(R.id.btn_fragment_tab_one_yi);
		twoButton = (Button) findViewById(R.id.btn_fragment_tab_one_er);
		threeButton = (Button) findViewById(R.id.btn_fragment_tab_one_san);
		fourButton = (Button) findViewById(R.id.btn_fragment_tab_one_si);
		fiveButton = (Button) findViewById(R.id.btn_fragment_tab_one_wu);
		sixButton = (Button) findViewById(R.id.btn_fragment_tab_one_liu);
		sevenButton = (Button) findViewById(R.id.btn_fragment_tab_one_qi);
		eightButton = (Button) findViewById(R.id.btn_fragment_tab_one_ba);
		nineButton = (Button) findViewById(R.id.btn_fragment_tab_one_jiu);
		zeroButton = (Button) findViewById(R.id.btn_fragment_tab_one_ling);
		backspaceButton = (Button) findViewById(R.id.btn_fragment_tab_one_x);
		dotButton = (Button) findViewById(R.id.btn_fragment_tab_one_dian);

		oneButton.setOnClickListener(this);
		twoButton.setOnClickListener(this);
		threeButton.setOnClickListener(this);
		fourButton.setOnClickListener(this);
		fiveButton.setOnClickListener(this);
		sixButton.setOnClickListener(this);
		sevenButton.setOnClickListener(this);
		eightButton.setOnClickListener(this);
		nineButton.setOnClickListener(this);
		zeroButton.setOnClickListener(this);
		backspaceButton.setOnClickListener(this);
		dotButton.setOnClickListener(this);

		showAmountEdit = (EditText) findViewById(R.id.et_fragment_tab_one_show_money);
		showAmountEdit.setFocusable(false);

		amountEdit = (EditText) findViewById(R.id.et_fragment_tab_one_money);
		// DigitKeyListener accepts only digits and dot, so the on-screen keypad buttons are the
		// main input path.
		amountEdit.setKeyListener(new DigitKeyListener());
		amountEdit.addTextChangedListener(this.amountWatcher);
		amountEditable = amountEdit.getEditableText();
		amountEdit.setFocusable(true);

		minLimitView = (TextView) findViewById(R.id.lowest_limit);
		maxLimitView = (TextView) findViewById(R.id.highest_limit);
		minLimitView.setText(this.minAmount + " 元");
		maxLimitView.setText(this.maxAmount + "元");
	}

	public class DigitKeyListener extends NumberKeyListener {
		@Override
		protected char[] getAcceptedChars() {
			return new char[] { '.', '0', '1', '2', '3', '4',
					'5', '6', '7', '8', '9' };
		}

		// 返回 0，不弹出系统软键盘
		@Override
		public int getInputType() {
			return 0;
		}
	}

	/**
	 * Inserts the button's label at the cursor unless a dot before the cursor already has two
	 * digits after it, which caps input at two decimal places. Example: in 12.3 with the cursor at
	 * 4, the dot is at 2 and 4 > 4 fails, so 12.34 is allowed; in 12.34 with the cursor at 5, 5 >
	 * 4 holds and the digit is dropped. Only text before the cursor is scanned.
	 */
	private void appendDigit(Button digit) {
		String digitName;
		int index = amountEdit.getSelectionStart();
		for (int i = 0; i < index; i++) {
			if ('.' == amountEditable.charAt(i)) {
				if (index > i + 2) {
					return;
				}
			}
		}
		digitName = digit.getText().toString();
		amountEditable.insert(index, digitName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			startActivity(new Intent(this, TabMainActivity.class));
			finish();
			break;
		case R.id.btn_fragment_tab_one_yi:
			appendDigit(oneButton);
			break;
		case R.id.btn_fragment_tab_one_er:
			appendDigit(twoButton);
			break;
		case R.id.btn_fragment_tab_one_san:
			appendDigit(threeButton);
			break;
		case R.id.btn_fragment_tab_one_si:
			appendDigit(fourButton);
			break;
		case R.id.btn_fragment_tab_one_wu:
			appendDigit(fiveButton);
			break;
		case R.id.btn_fragment_tab_one_liu:
			appendDigit(sixButton);
			break;
		case R.id.btn_fragment_tab_one_qi:
			appendDigit(sevenButton);
			break;
		case R.id.btn_fragment_tab_one_ba:
			appendDigit(eightButton);
			break;
		case R.id.btn_fragment_tab_one_jiu:
			appendDigit(nineButton);
			break;
		case R.id.btn_fragment_tab_one_dian:
			// A dot is refused at position 0, so an amount never starts with one, and is refused
			// again if a dot already lies before the cursor.
			int index1 = amountEdit.getSelectionStart();
			if (index1 == 0) {
				break;
			}
			boolean hasDot = false;
			for (int i = 0; i < index1; i++) {
				if ('.' == amountEditable.charAt(i)) {
					hasDot = true;
					break;
				}
			}
			if (!hasDot) {
				appendDigit(dotButton);
			}
			break;
		case R.id.btn_fragment_tab_one_ling:
			appendDigit(zeroButton);
			break;
		case R.id.btn_fragment_tab_one_x:
			try {
				// Deletes the single character before the cursor; at position 0 there is nothing
				// to delete.
				int index2 = amountEdit.getSelectionStart();
				if (index2 != 0) {
					amountEditable.delete(index2 - 1, index2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// 系统版扫码
		case R.id.btn_sys:
			if (PermissionTool.isCameraCanUse()) {
				try {
					// validateAmount also stores the raw amount in PayConstants.orderAmount, which
					// startScanPayment later sends as ORDERAMT.
					if (!validateAmount()) {
						break;
					}
					Intent intent = new Intent();
					intent.setClass(this, MipcaActivityCapture.class);
					Bundle bundle = new Bundle();
					bundle.putString("money", this.getFormattedAmount());
					bundle.putString("ALIPAY", alipayCode);
					bundle.putString("WECHAT", wechatCode);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SweetAlertDialog alter = new SweetAlertDialog(this,
						SweetAlertDialog.WARNING_TYPE);
				alter.setTitleText("提示")
						.setContentText("相机权限被拒绝，请开启相机权限后再试！")
						.setConfirmClickListener(null).setConfirmText("知道了")
						.setConfirmClickListener(new DismissClickListener(this))
						.show();
			}
			break;
		case R.id.btn_fkm:
			if (!validateAmount()) {
				break;
			}
			Intent intent1 = new Intent();
			intent1.setClass(this, FKMActivity.class);
			Bundle bd = new Bundle();
			bd.putString("money", this.getFormattedAmount());
			bd.putString("ALIPAY", alipayCode);
			bd.putString("WECHAT", wechatCode);
			// FKMActivity gets this screen's DeviceApi through AppContext; it is null unless
			// initDevice ran. This screen then finishes.
			AppContext.deviceApi = deviceApi;
			intent1.putExtras(bd);
			startActivity(intent1);
			finish();
			break;
		}
	}

	/**
	 * 系统版二维码条码扫描支付
	 * 
	 * @param payType
	 *            :选择支付渠道
	 * @param payCode
	 *            ：条码
	 */
	public void startScanPayment(String payType, String payCode) {
		// Sends PayConstants.orderAmount, the unformatted text stored by validateAmount, instead
		// of reading the field again; the reply goes to XyfjPayResultHandler, the same handler
		// queryOrder uses.
		progressDialog.setMessage("提交数据中，请稍后...");
		progressDialog.show();
		Map<String, Object> maps1 = new HashMap<String, Object>();
		maps1.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		maps1.put("ORDERAMT", PayConstants.orderAmount);
		maps1.put("DATA", payCode);
		maps1.put("CHANNEL", payType);
		HttpRequests.post(activity,
				"https://api.example/RMobPay/Scancodepayment.xml", maps1,
				new XyfjPayResultHandler(this));
	}

	private boolean validateAmount() {
		boolean validating = false;
		amountText = amountEdit.getText().toString().trim();
		// orderAmount is overwritten on every call, even when the amount is then rejected.
		PayConstants.orderAmount = amountText;
		// An empty amount is rejected here, before parseDouble would be reached.
		if (TextUtils.isEmpty(amountText) || amountText == null) {
			Toast.makeText(this, "请输入收款金额。", Toast.LENGTH_SHORT).show();
			return validating;
		}
		Double myAmount = Double.parseDouble(amountText);
		// The parsed double is compared with the integer limits. With the defaults 1 and 30000,
		// 30000.01 is rejected as too high and 0.5 as too low, while 1 and 30000 themselves pass.
		if (myAmount > this.maxAmount) {
			Toast.makeText(this, "收款金额不能超过" + this.maxAmount + "元",
					Toast.LENGTH_SHORT).show();
		} else if (myAmount < this.minAmount) {
			T.showCustomeShort(this, "收款最低金额为" + this.minAmount + "元");
		} else {
			validating = true;
		}
		return validating;
	}

	private String getFormattedAmount() {
		// Assumes a non-empty amount, which holds because both callers run validateAmount first;
		// on an empty string the substring call would throw.
		amountText = amountEdit.getText().toString().trim();
		// A trailing dot is dropped before formatting, so 12. becomes 12.
		if (amountText.substring(amountText.length() - 1, amountText.length())
				.equals(".")) {
			amountText = amountText.substring(0, amountText.length() - 1);
		}
		amountText = Utils.getPrettyNumber(amountText);
		return amountText;
	}

	/**
	 * The confirm button shows tiText and hands bussinessType and orderNo to
	 * XyfjRetryClickListener; the extra button goes to XyfjDismissListener.
	 */
	public void showChoiceDialog(String messageLog, String orderNo,
			int bussinessType, String tiText) {
		SweetAlertDialog pDialog = new SweetAlertDialog(this,
				SweetAlertDialog.SUCCESS_TYPE);
		pDialog.setTitleText("提示").setContentText(messageLog)
				.setConfirmClickListener(null).setConfirmText(tiText)
				.setConfirmClickListener(new XyfjRetryClickListener(this, bussinessType, orderNo))
				.setOtherText("下一笔")
				.setOtherClickListener(new XyfjDismissListener(this))
				.show();
	}

	/**
	 * Shown when ConnectHandler sees a failed connection: confirm retries through
	 * XyfjRefreshClickListener, and cancel goes to XyfjCloseClickListener.
	 */
	public void showConnectFailed() {
		SweetAlertDialog pDialog = new SweetAlertDialog(this,
				SweetAlertDialog.SUCCESS_TYPE);
		pDialog.setTitleText("提示").setContentText("终端连接失败，请确认机具是否开启！")
				.setConfirmClickListener(null).setConfirmText("重试")
				.setConfirmClickListener(new XyfjRefreshClickListener(this))
				.setCancelText("取消")
				.setCancelClickListener(new XyfjCloseClickListener(this)).show();
	}

	/**
	 * The request runs in doInBackground off the UI thread, and applyLimit runs from onPostExecute
	 * on the UI thread, where it may touch views.
	 */
	private class LimitQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String,Object> doInBackground(String... params) {
			return queryLimitRequest(params);
		}

		@Override
		protected void onPostExecute(Map<String,Object> map) {
			applyLimit(map);
		}

		protected Map<String, Object> queryLimitRequest(String... params) {
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps.put("USRMP", params[0]);
			return ApiClient.postForXmlMap("https://api.example/RMobPay/searchLimit.xml", maps);
		}

		protected void applyLimit(Map<String, Object> map) {
			if(map != null) {
				// Limits change only on response code 000000 and only for fields that are present;
				// a null map keeps the current limits and shows nothing. SINGLE_MIN and SINGLE_MAX
				// must be plain integers for Integer.parseInt.
				if("000000".equals(map.get("RSPCOD"))) {
					if(map.get("SINGLE_MIN") != null) {
						minAmount = Integer.parseInt(map.get("SINGLE_MIN").toString());
						minLimitView.setText(map.get("SINGLE_MIN").toString()+"元");
					}

					if(map.get("SINGLE_MAX")!=null){
						maxAmount = Integer.parseInt(map.get("SINGLE_MAX").toString());
						maxLimitView.setText(map.get("SINGLE_MAX").toString()+"元");
					}

				} else {
					Toast.makeText(XYFJActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}
	}

	// 获取地扫版终端信息
	class DeviceInitTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestDeviceInfo(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			handleDeviceInfo(map);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Map<String, Object> requestDeviceInfo(String... arg0) {
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			maps.put("APP_VERSION",getVersionCode());
			return ApiClient.postForXmlMap("https://api.example/RMobPay/800245.xml", maps);
		}

		protected void handleDeviceInfo(Map<String, Object> map) {
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					DeviceInfo info = new DeviceInfo();
					// BLUEMAC becomes the device identifier, which connectDevice later reads as
					// the MAC to connect to.
					info.setName(StringUtils.toString(map.get("BLUENAME")));
					info.setIdentifier(StringUtils.toString(map.get("BLUEMAC")));
					// A missing FILED1 or TER_PHONE_TYPE becomes an empty string, so later equals
					// calls on terminalType and terminalPhoneType, as in onDestroy, get a non-null
					// receiver.
					if (map.get("FILED1") == null) {
						PayConstants.terminalType = "";
					} else {
						PayConstants.terminalType = map.get("FILED1").toString();
					}
					if (map.get("TER_PHONE_TYPE") == null) {
						PayConstants.terminalPhoneType = "";
					} else {
						PayConstants.terminalPhoneType = map.get("TER_PHONE_TYPE").toString();
					}
					// Phone type 03 selects the audio-jack channel; every other value, including
					// empty, selects Bluetooth.
					if (PayConstants.terminalPhoneType.equals("03") ) {
						info.setDevChannel(CommunicationManagerBase
								.DeviceCommunicationChannel.AUDIOJACK);
					} else {
						info.setDevChannel(CommunicationManagerBase
								.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = info;
					// 设置终端编号
					String termNo = map.get("TER_NO") == null ? null : map.get("TER_NO").toString();
					// An empty or missing TER_NO leaves any earlier terminal number in place.
					if (!TextUtils.isEmpty(termNo))
						PayConstants.terminalNo = termNo;
					// Message 0 goes to this screen's handler only after PayConstants.deviceInfo
					// and the terminal fields are set.
					handler.sendEmptyMessage(0);
				} else if ("099990".equals(map.get("RSPCOD"))) {
					Toast.makeText(XYFJActivity.this, "网络超时...", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(XYFJActivity.this, Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(XYFJActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(map);
		}
	}

	/**
	 * With a MAC in PayConstants.deviceInfo, connects on XyfjDeviceConnectThread; otherwise runs
	 * DeviceInitThread. Needs deviceInfo to be set, as DeviceInitTask does on response 000000.
	 */
	public void connectDevice() {
		String mac = PayConstants.deviceInfo.getIdentifier();
		if (mac != null && mac.length() > 0) {
			Thread connectThread = new XyfjDeviceConnectThread(this, mac);
			connectThread.start();
		} else {
			Thread init = new DeviceInitThread(this);
			init.start();
		}
	}

	// 定义更新UI的Handler
	class ConnectHandler extends Handler {
		private Thread worker;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is either the message text itself or a map holding it under msg; when obj is
			// null, resultMessage keeps the previous text.
			if (msg.obj != null) {
				if (msg.obj instanceof String) {
					resultMessage = (String) msg.obj;
				} else {
					Map<String, Object> maps = (HashMap<String, Object>) msg.obj;
					resultMessage = (String) maps.get("msg");
				}
			}
			switch (msg.what) {
			// Message 31 compares the text with the exact success and failure strings. Success
			// clears PayConstants.connecting and marks that onDestroy must disconnect; failure
			// opens the retry dialog; any other text does nothing.
			case 31:
				if (resultMessage.equals("连接设备成功!")) {
					PayConstants.connecting = false;
					needsDisconnect = true;
				} else if (resultMessage.equals("连接设备失败!")) {
					showConnectFailed();
				}
				break;
			}
		}
	}

	/**
	 * The confirm button goes to PayStatusClickListener and the other button to
	 * CancelOrderClickListener, both with the same orderNo.
	 */
	public void showPayStatusDialog(String messageLog, final String orderNo) {
		SweetAlertDialog pDialog = new SweetAlertDialog(this,
				SweetAlertDialog.WARNING_TYPE);
		pDialog.setTitleText("提示").setContentText(messageLog)
				.setConfirmClickListener(null).setConfirmText("支付状态")
				.setConfirmClickListener(new PayStatusClickListener(this, orderNo))
				.setOtherText("撤销交易")
				.setOtherClickListener(new CancelOrderClickListener(this, orderNo))
				.show();
	}

    /**
     * 撤销交易
     *
     * @param orderNo 订单流水号
     */
    void cancelOrder(final String orderNo) {
        progressDialog.setMessage("提交数据中，请稍后...");
        progressDialog.show();
        Map<String, Object> maps1 = new HashMap<String, Object>();
        maps1.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        maps1.put("ORDER_FLOW_NO", orderNo);
        // The reply goes to CancelOrderCallback, not to the payment result handler used by
        // queryOrder and startScanPayment.
        HttpRequests.post(activity, "https://api.example/RMobPay/payCancel.xml", maps1, new CancelOrderCallback(this));
    }

    /**
     * 查询交易
     *
     * @param orderNo 订单流水号
     */
    final void queryOrder(final String orderNo) {
        progressDialog.setMessage("提交数据中，请稍后...");
        progressDialog.show();
        Map<String, Object> maps1 = new HashMap<String, Object>();
        maps1.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        maps1.put("ORDER_FLOW_NO", orderNo);
        HttpRequests.post(this, "https://api.example/RMobPay/queryinformation.xml", maps1, new XyfjPayResultHandler(this));
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The device is released only for the terminal kind initDevice handles, and only after a
		// successful connect. Clearing the flag first keeps a second call from starting another
		// ExitDeviceThread.
		if (PayConstants.terminalType.equals("05")
				&& PayConstants.terminalPhoneType.equals("01")) {
			if (this.needsDisconnect) {
				needsDisconnect = false;
				// 注销设备
				Thread worker = new ExitDeviceThread(this);
				worker.start();
			}
		}
	}

	public void onPause() {
		super.onPause();
		// Deletes everything before the cursor. Because keypad input inserts at the cursor, that
		// is normally the whole amount, and AmountTextWatcher then empties the display, since the
		// change starts at 0 with nothing inserted.
		int index = amountEdit.getSelectionStart();
		if (index != 0) {
			amountEditable.delete(0, index);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press, not a key repeat, returns to TabMainActivity and clears jumpFlag so
		// a later onResume does not start a scan payment; other keys and repeats get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			startActivity(new Intent(this, TabMainActivity.class));
			PayConstants.jumpFlag = "";
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
