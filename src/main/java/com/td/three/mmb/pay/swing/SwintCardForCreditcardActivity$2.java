package com.td.three.mmb.pay.swing;

import com.calmeza.paysafeinputlib.b;

// 安全键盘的交易密码回调，把输入结果交给界面处理
class SwintCardForCreditcardActivity$2 implements b {
	SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$2(SwintCardForCreditcardActivity activity) {
		this.activity = activity;
	}

	public void callBaceTradePwd(String tradePwd) {
		this.activity.getKeyBoardText(tradePwd);
	}
}
