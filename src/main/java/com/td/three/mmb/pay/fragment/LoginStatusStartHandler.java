/*
 * Launches a caller-supplied Intent only after checking the same user-info response that
 * LoginStatusResponseHandler reads. On a "000000" RSPCOD it stores a smaller set of the returned
 * fields in PayConstants. It then checks in order for a bound terminal, a disabled account, a
 * required terminal upgrade, and USR_STATUS equal to 2. The first failing check shows a dialog,
 * and the fragment starts the stored intent only when all of them pass. Unparseable XML, a null
 * map, another RSPCOD or an HTTP failure each end in a toast.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 判断设备绑定及实名认证状态后启动指定页面
 * */
class LoginStatusStartHandler extends AsyncHttpResponseHandler {
	final MainFragment fragment;
	/**
	 * Started unchanged once every check passes; the dialog listeners get this handler so they can
	 * reach the fragment.
	 */
	final Intent intent;

	LoginStatusStartHandler(MainFragment mainFragment, Intent intent) {
		this.fragment = mainFragment;
		this.intent = intent;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Document document = null;
		try {
			document = DocumentHelper.parseText(new String(responseBody));
			Map<String, Object> userMessage = XmlResponseParser.parseToMap(document);
			if (userMessage != null) {
				if ("000000".equals(userMessage.get("RSPCOD"))) {

					// USR_STATUS falls back to "0" when missing, and 0 fails the final check
					// below.
					PayConstants.userStatus = Integer.parseInt(StringUtils.toString(userMessage.get("USR_STATUS"), "0"));
					PayConstants.userNo = StringUtils.toString(userMessage.get("USERNO"));
					AppContext.sharedPref.putSharePrefString("custname",
							StringUtils.toString(userMessage.get("USERNAME")));
					PayConstants.agentMerchantRelation = StringUtils.toString(userMessage.get("AGN_MER_REL"));
					PayConstants.custRegStatus = StringUtils.toString(userMessage.get("CUST_REG_STATUS"));
					PayConstants.userId = StringUtils.toString(userMessage.get("USRID"));
					PayConstants.terminalAction = StringUtils.toString(userMessage.get("TER_ACTION"), "");
					PayConstants.bluetoothMac = StringUtils.toString(userMessage.get("BLUEMAC"));
					PayConstants.bluetoothName = StringUtils.toString(userMessage.get("BLUENAME"));
					PayConstants.flagSn = StringUtils.toString(userMessage.get("FLAG_SN"));
					PayConstants.userAuthType = StringUtils.toString(userMessage.get("USERAUTH_TYPE"));
					PayConstants.custStatus = StringUtils.toString(userMessage.get("CUST_STATUS"));
					// HIGH_STATUS falls back to 0 when it is missing or non-numeric.
					try {
						PayConstants.highStatus = Integer
								.parseInt(StringUtils.toString(userMessage.get("HIGH_STATUS"), "0"));
					} catch (NumberFormatException e) {
						PayConstants.highStatus = 0;
					}

					// This path does not refresh isCratm, isQpass, isNoTouchPay or isQpassPay, so
					// those keep whatever values they already held.
					PayConstants.terminalActionCode = StringUtils.toString(userMessage.get("TER_ACTION"));
					PayConstants.isSpAgent = StringUtils.toString(userMessage.get("ISSPAGT"));
					PayConstants.doubleRateType = StringUtils.toString(userMessage.get("DOUBLE_RATE_TYPE"));

					// Drops any earlier device selection before the next screen opens.
					PayConstants.selectedDeviceName = "";
					PayConstants.selectedDevice = null;
					PayConstants.selectedDeviceInfo = null;

					if (userMessage.get("FILED1") == null) {
						PayConstants.field1 = "";
					} else {
						PayConstants.field1 = userMessage.get("FILED1").toString();
					}
					// terminalPhoneType is stored non-null to match the other handler, though no
					// check here reads it.
					if (userMessage.get("TER_PHONE_TYPE") == null) {
						PayConstants.terminalPhoneType = "";
					} else {
						PayConstants.terminalPhoneType = userMessage.get("TER_PHONE_TYPE").toString();
					}
					// The first three checks match LoginStatusResponseHandler's, but they use the
					// FromLogin listeners and TerminalUpgradeClickListener, and there are no
					// ISSPAGT or credit card checks.
					if (TextUtils.isEmpty(PayConstants.agentMerchantRelation)) {
						new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示").setContentText("您尚未绑定终端设备，请绑定刷卡器")
								.setConfirmClickListener(null).setConfirmText("立即绑定")
								.setConfirmClickListener(new BindDeviceFromLoginClickListener(LoginStatusStartHandler.this))
								.setCancelText("知道了").setCancelClickListener(null).show();
					} else if (PayConstants.custStatus.equals("2")) {
						// 2 账户禁用
						new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示").setContentText("您的账户已禁用，请联系管理员处理")
								.setConfirmClickListener(null).setConfirmText("确定")
								.setConfirmClickListener(new AccountDisabledFromLoginClickListener(LoginStatusStartHandler.this))
								.show();
					} else if (AppContext.sharedPref.getSharePrefString("UPDATE_TAG").equals("1")) {
						new SweetAlertDialog(fragment.getActivity(),SweetAlertDialog.WARNING_TYPE)
								.setTitleText("当前绑定的POS机终端程序必须升级")
								.setConfirmClickListener(null)
								.setConfirmText("立即升级")
								.setConfirmClickListener(new TerminalUpgradeClickListener(LoginStatusStartHandler.this))
								.show();
					} else if (PayConstants.userStatus != 2) {
						// Any USR_STATUS other than 2, including the fallback 0, blocks the launch
						// and shows the real-name prompt.
						new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示").setContentText("请实名认证通过后再操作!")
								.setConfirmClickListener(null).setConfirmText("确定")
								.setConfirmClickListener(new DismissClickListener(LoginStatusStartHandler.this))
								.show();

					} else {
						// Every check passed, so the intent stored at construction is started as
						// given.
						fragment.startActivity(intent);
					}
				} else {
					// Another RSPCOD shows RSPMSG; a null map instead shows the network message
					// below.
					T.showCustomeShort(fragment.context, userMessage.get("RSPMSG").toString());
				}
			} else {
				T.showCustomeShort(fragment.context, "网络不佳...");
			}
		} catch (DocumentException e1) {
			e1.printStackTrace();
			T.showCustomeShort(fragment.context, "网络不佳...");
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		T.showCustomeShort(fragment.context, "网络错误");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onFinish() {

		super.onFinish();
	}
}
