/*
 * Decides from the XML user-info response whether the user may go on to CashFragment. On a
 * "000000" RSPCOD it copies the returned fields into static PayConstants fields and the "custname"
 * preference. It then runs the checks in a fixed order: bound terminal, disabled account, required
 * terminal upgrade, extra checks when ISSPAGT is "1", and the credit card check. The first failing
 * check shows a SweetAlertDialog whose click listener from this package acts on it, and passing
 * every check opens CashFragment. Unparseable XML or a null map shows a network toast, and any
 * other RSPCOD shows RSPMSG.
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
 * 收款前判断设备绑定及认证状态
 * */
class LoginStatusResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * Supplies the dialog context and starts activities; the click listeners built below reach the
	 * fragment through this field.
	 */
	final MainFragment fragment;

	LoginStatusResponseHandler(MainFragment mainFragment) {
		this.fragment = mainFragment;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Document document = null;
		try {
			// The bytes are decoded with the platform default charset before dom4j parses them; a
			// DocumentException goes to the catch at the end.
			document = DocumentHelper.parseText(new String(responseBody));
			Map<String, Object> userMessage = XmlResponseParser.parseToMap(document);
			if (userMessage != null) {
				if ("000000".equals(userMessage.get("RSPCOD"))) {

					// USR_STATUS falls back to "0" when missing; the ISSPAGT checks below compare
					// it with 0 and 2.
					PayConstants.userStatus = Integer.parseInt(StringUtils.toString(userMessage.get("USR_STATUS"), "0"));
					PayConstants.userNo = StringUtils.toString(userMessage.get("USERNO"));
					AppContext.sharedPref.putSharePrefString("custname",
							StringUtils.toString(userMessage.get("USERNAME")));
					PayConstants.agentMerchantRelation = StringUtils.toString(userMessage.get("AGN_MER_REL"));
					PayConstants.custRegStatus = StringUtils.toString(userMessage.get("CUST_REG_STATUS"));
					PayConstants.userId = StringUtils.toString(userMessage.get("USRID"));
					// TER_ACTION is read twice: here with an explicit empty-string default, and
					// again below into terminalActionCode without one.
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

					PayConstants.terminalActionCode = StringUtils.toString(userMessage.get("TER_ACTION"));
					PayConstants.isSpAgent = StringUtils.toString(userMessage.get("ISSPAGT"));
					PayConstants.isCratm = StringUtils.toString(userMessage.get("ISCRATM"));
					PayConstants.userAuthType = StringUtils.toString(userMessage.get("USERAUTH_TYPE"));
					PayConstants.doubleRateType = StringUtils.toString(userMessage.get("DOUBLE_RATE_TYPE"));
					PayConstants.isQpass = StringUtils.toString(userMessage.get("IS_QPASS"));
					PayConstants.isNoTouchPay = StringUtils.toString(userMessage.get("IS_NO_TOUCH_PAY"));
					PayConstants.isQpassPay = StringUtils.toString(userMessage.get("IS_QPASS_PAY"));

					// Clears any earlier device selection so it does not carry into the next
					// payment flow.
					PayConstants.selectedDeviceName = "";
					PayConstants.selectedDevice = null;
					PayConstants.selectedDeviceInfo = null;

					// The key is read as FILED1; a missing value is stored as an empty string
					// rather than null.
					if (userMessage.get("FILED1") == null) {
						PayConstants.field1 = "";
					} else {
						PayConstants.field1 = userMessage.get("FILED1").toString();
					}
					// terminalPhoneType is kept non-null because the ISSPAGT branch calls equals
					// on it.
					if (userMessage.get("TER_PHONE_TYPE") == null) {
						PayConstants.terminalPhoneType = "";
					} else {
						PayConstants.terminalPhoneType = userMessage.get("TER_PHONE_TYPE").toString();
					}
					// Only the first failing check shows a dialog. An AGN_MER_REL that is null or
					// empty counts as no bound terminal, and this dialog's cancel button just
					// closes it.
					if (TextUtils.isEmpty(PayConstants.agentMerchantRelation)) {
						new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示").setContentText("您尚未绑定终端设备，请绑定刷卡器")
								.setConfirmClickListener(null).setConfirmText("立即绑定")
								.setConfirmClickListener(new BindDeviceClickListener(LoginStatusResponseHandler.this))
								.setCancelText("知道了").setCancelClickListener(null).show();
					} else if (PayConstants.custStatus.equals("2")) {
						// 2 账户禁用
						new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示").setContentText("您的账户已禁用，请联系管理员处理")
								.setConfirmClickListener(null).setConfirmText("确定")
								.setConfirmClickListener(new AccountDisabledClickListener(LoginStatusResponseHandler.this))
								.show();
					} else if (AppContext.sharedPref.getSharePrefString("UPDATE_TAG").equals("1")) {
						// UPDATE_TAG is the one the home page kept from its own 800003 (UserInfoCallback).
						new SweetAlertDialog(fragment.getActivity(),SweetAlertDialog.WARNING_TYPE)
								.setTitleText("当前绑定的POS机终端程序必须升级")
								.setConfirmClickListener(null)
								.setConfirmText("立即升级")
								.setConfirmClickListener(new UpgradeClickListener(LoginStatusResponseHandler.this))
								.show();
					} else {
						// These four checks run only when ISSPAGT is "1". Each failure shows its
						// dialog and returns, which skips the later checks and the navigation.
						// Example: ISSPAGT "1" with TER_PHONE_TYPE "02" stops here whatever the
						// user status is.
						if (PayConstants.isSpAgent.equals("1")) {
							if (PayConstants.terminalPhoneType.equals("03") || PayConstants.terminalPhoneType.equals("02")) {
								new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
										.setTitleText("提示").setContentText("您绑定的机具不支持收款交易,请联系管理员处理")
										.setConfirmClickListener(null).setConfirmText("确定")
										.setConfirmClickListener(new ReceiptUnsupportedClickListener(LoginStatusResponseHandler.this))
										.show();
								return;
							}
							// USR_STATUS 0 gets the user-center instructions; every other value
							// except 2 falls through to the real-name prompt below.
							if (PayConstants.userStatus == 0 || PayConstants.userStatus == 0) {
								new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
										.setTitleText("提示")
										.setContentText("请进入用户中心/信息认证依次完成实名认证和商户认证，并通过后台审核后，方可进行收款交易")
										.setConfirmClickListener(null).setConfirmText("确定")
										.setConfirmClickListener(new UserCenterInfoClickListener(LoginStatusResponseHandler.this))
										.show();
								return;
							}
							// Only USR_STATUS 2 passes; for example, 1 shows the real-name prompt.
							if (PayConstants.userStatus != 2) {
								new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
										.setTitleText("提示")
										.setContentText("请实名认证通过后再操作!")
										.setConfirmClickListener(null).setConfirmText("确定")
										.setConfirmClickListener(new RealNameAuthClickListener(LoginStatusResponseHandler.this))
										.show();
								return;
							}
							// HIGH_STATUS must also be 2, so a missing or non-numeric value,
							// parsed as 0 above, stops here.
							if (PayConstants.highStatus != 2) {
								new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
										.setTitleText("请商户认证通过后再操作!")
										.setConfirmClickListener(null).setConfirmText("确定")
										.setConfirmClickListener(new MerchantAuthClickListener(LoginStatusResponseHandler.this))
										.show();
								return;
							}
						}

						// Reached by users who passed the ISSPAGT checks and by every user whose
						// ISSPAGT is not "1". Auth type "02" with ISCRATM "0" gets the credit card
						// prompt, whose cancel button only closes it.
						if ("02".equals(PayConstants.userAuthType) && "0".equals(PayConstants.isCratm)) {

							new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE)
									.setTitleText("提示")
									.setContentText("您尚未完成同名信用卡认证，请进入【用户中心】-【信息认证】-【同名信用卡认证】" + "菜单中提交认证，审核通过后即可享受更多功能 ")
									.setConfirmClickListener(null).setConfirmText("立即认证")
									.setConfirmClickListener(new CreditcardAuthClickListener(LoginStatusResponseHandler.this))
									.setCancelText("暂不认证").setCancelClickListener(null).show();

						} else {
							Intent intent = new Intent();
							// All checks passed: CashFragment is opened with the fragment's
							// context.
							intent.setClass(fragment.context, CashFragment.class);
							fragment.startActivity(intent);
						}
					}

				} else {
					// A non-"000000" RSPCOD shows the server's RSPMSG text as a short toast.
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
		// An HTTP failure shows a different toast from a parse failure, so the two cases can be
		// told apart.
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
