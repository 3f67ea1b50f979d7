/*
 * Forwards the text returned by the trade-password input straight to the activity's
 * getKeyBoardText.
 */
package com.td.three.mmb.pay.swing;

import com.calmeza.paysafeinputlib.TradePwdListener;

class SwingLDCardActivity$2 implements TradePwdListener {
	
	SwingLDCardActivity$2(SwingLDCardActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void callBaceTradePwd(String callBack) {
		this.activity.getKeyBoardText(callBack);
	}
	final SwingLDCardActivity activity;
}
