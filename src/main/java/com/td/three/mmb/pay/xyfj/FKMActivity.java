/*
 * Starts by asking the server for the merchant's open channels, and only those wallets can then be
 * picked. The chosen index sets the channel sent with the order, and pollOrder, called with the
 * code, shows it and reveals the status button. Network handlers share this screen's
 * package-visible fields (progressDialog, channelMap, orderNo) and call back into its methods. The
 * status button queries only once orderNo is non-empty.
 */
package com.td.three.mmb.pay.xyfj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenletro.app.zxing.decoding.d;
import com.google.zxing.WriterException;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment-code mode (付款码): for the amount typed on XYFJActivity the merchant picks the
 * customer's wallet (Alipay or WeChat), the server makes an order, and its code is shown here for
 * the customer to scan. "支付状态" asks the server whether the order is paid; a paid order's
 * receipt can be printed on a TY reader.
 */
public class FKMActivity extends BaseActivity implements View.OnClickListener {
	Context context;
	ProgressDialog progressDialog;
	Handler handler = new PayResultHandler(this);
	/**
	 * Only the presence of a key matters here: an option is shown and accepted only if its
	 * OPTION_CHANNELS key is in the map.
	 */
	HashMap<String, Object> channelMap = new HashMap<String, Object>();
	/**
	 * Empty until an order number is stored; while it is empty the status button does nothing.
	 */
	String orderNo = "";
	String payType;
	String rspCod;
	String rspMsg;
	private String money;
	private ImageView codeView;
	private TextView statusView;
	private PopupWindow optionWindow;

	/**
	 * Parallel arrays indexed by the option; the server's CHANNEL value is index plus one, so
	 * option 1 (微信) is sent as "2".
	 */
	private static final String[] OPTION_CHANNELS = { "ZFBCHANNEL", "WXCHANNEL" };
	private static final String[] OPTION_NAMES = { "支付宝", "微信" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fkm);
		context = this;
		money = getIntent().getStringExtra("money");
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_fkm);
		titleBar.setActName("二维码收款").setCanClickDestory(this, true);
		((TextView) findViewById(R.id.tv_fkm_money)).setText(money + " 元");
		codeView = (ImageView) findViewById(R.id.iv_fkm_code);
		statusView = (TextView) findViewById(R.id.tv_fkm_status);
		findViewById(R.id.btn_fkm_channel).setOnClickListener(this);
		findViewById(R.id.btn_fkm_query).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		// The user cannot dismiss the dialog, so each request's path has to cancel it itself, as
		// pollOrder does.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		// Until this reply arrives channelMap is empty, so both options are hidden and
		// selectOption refuses either one.
		HttpRequests.post(this, "https://pay-service.example/RMobPay/getMobPay_channel.xml", params,
				new FkmChannelQueryHandler(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fkm_channel:
			showOptions();
			break;
		case R.id.btn_fkm_query:
			if (orderNo.length() > 0) {
				getScanCode(orderNo);
			}
			break;
		}
	}

	private void showOptions() {
		View view = getLayoutInflater().inflate(R.layout.popwindow_fkm_channel, null);
		TextView first = (TextView) view.findViewById(R.id.tv_fkm_option_first);
		TextView second = (TextView) view.findViewById(R.id.tv_fkm_option_second);
		first.setOnClickListener(new FkmFirstOptionClickListener(this));
		second.setOnClickListener(new FkmSecondOptionClickListener(this));
		// A wallet whose channel is missing is removed from the popup, not just greyed out.
		first.setVisibility(channelMap.containsKey(OPTION_CHANNELS[0]) ? View.VISIBLE : View.GONE);
		second.setVisibility(channelMap.containsKey(OPTION_CHANNELS[1]) ? View.VISIBLE : View.GONE);
		// The last argument makes the popup focusable; with outside touches allowed and a
		// background set, a tap outside it dismisses it.
		optionWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		optionWindow.setOutsideTouchable(true);
		optionWindow.setBackgroundDrawable(new ColorDrawable(0));
		optionWindow.setOnDismissListener(new FkmPopupDismissListener(this));
		optionWindow.showAtLocation((View) findViewById(R.id.btn_fkm_channel), Gravity.BOTTOM, 0, 0);
	}

	/** Orders the amount for the chosen wallet (0 Alipay, 1 WeChat). */
	void selectOption(int option) {
		// Null when selectOption runs before any popup was shown.
		if (optionWindow != null) {
			optionWindow.dismiss();
		}
		// Checked again because selectOption can be called directly; for example, option 1 with no
		// WXCHANNEL shows "微信支付通道未开通" and sends nothing.
		if (!channelMap.containsKey(OPTION_CHANNELS[option])) {
			T.showCustomeShort(this, OPTION_NAMES[option] + "支付通道未开通");
			return;
		}
		statusView.setText("请顾客使用" + OPTION_NAMES[option] + "扫码付款");
		progressDialog.setMessage("提交数据中，请稍后...");
		progressDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		// The amount text from the intent is sent as it is, without parsing.
		params.put("ORDERAMT", money);
		params.put("CHANNEL", String.valueOf(option + 1));
		HttpRequests.post(this, "https://pay.example/RMobPay/TcodePayment.xml", params, new FkmOrderHandler(this));
	}

	/** Shows the order's code for the customer to scan; "支付状态" then asks for its state. */
	void pollOrder(String code) {
		try {
			// If building the image throws WriterException, the old image stays and the steps
			// below still close the dialog.
			codeView.setImageBitmap(d.a(code, 300));
		} catch (WriterException e) {
			e.printStackTrace();
		}
		progressDialog.cancel();
		// The status button first appears here, once there is a code to pay.
		findViewById(R.id.btn_fkm_query).setVisibility(View.VISIBLE);
	}

	/** Asks the server for the state of the order. */
	void getScanCode(String orderNo) {
		// The parameter shadows the field; onClick passes the field.
		progressDialog.setMessage("查询中，请稍后...");
		progressDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("ORDER_FLOW_NO", orderNo);
		HttpRequests.post(this, "https://api.example/RMobPay/queryinformation.xml", params,
				new FkmScanCodeHandler(this));
	}

	/**
	 * The order number is bound into the confirm listener when the dialog is built.
	 */
	void showPayStatusDialog(String messageLog, String orderNo) {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("提示")
				.setContentText(messageLog).setConfirmText("支付状态")
				.setConfirmClickListener(new FkmConfirmClickListener(this, orderNo))
				.setCancelText("稍后查询").setCancelClickListener(new FkmDismissListener(this)).show();
	}

	/**
	 * The caller picks the confirm text and business type, which go with the order number to
	 * FkmRetryClickListener; "下一笔" goes to FkmToXyfjListener.
	 */
	void showChoiceDialog(String messageLog, String orderNo, int bussinessType, String tiText) {
		new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("提示")
				.setContentText(messageLog).setConfirmText(tiText)
				.setConfirmClickListener(new FkmRetryClickListener(this, bussinessType, orderNo))
				.setOtherText("下一笔").setOtherClickListener(new FkmToXyfjListener(this)).show();
	}

	/** Connects the TY reader XYFJActivity left in AppContext, for printing receipts. */
	void connectDevice() {
		// Needs a reader object, device info and terminal type "05" with phone type "01";
		// otherwise nothing happens.
		if (AppContext.deviceApi != null && PayConstants.deviceInfo != null
				&& "05".equals(PayConstants.terminalType) && "01".equals(PayConstants.terminalPhoneType)) {
			// Read once here so the thread connects to a fixed address even if deviceInfo changes
			// later.
			final String mac = PayConstants.deviceInfo.getIdentifier();
			new Thread() {
				@Override
				public void run() {
					AppContext.deviceApi.connectDevice(mac);
				}
			}.start();
		}
	}

	void refresh() {
		connectDevice();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not key repeats, returns to XYFJActivity and finishes; super
		// is skipped, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			startActivity(new Intent(this, XYFJActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
