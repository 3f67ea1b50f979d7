/*
 * Passes the trade password from the secure keyboard library's callback to the activity unchanged,
 * by calling getKeyBoardText.
 */
package com.td.three.mmb.pay.swing;

import com.calmeza.paysafeinputlib.TradePwdListener;

// 安全键盘的交易密码回调，把输入结果交给界面处理
class SwintCardForCreditcardActivity$2 implements TradePwdListener {
	SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$2(SwintCardForCreditcardActivity activity) {
		this.activity = activity;
	}

	public void callBaceTradePwd(String tradePwd) {
		this.activity.getKeyBoardText(tradePwd);
	}
}
