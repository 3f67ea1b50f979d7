/*
 * Thread that starts a card read on deviceApi, passing the amount without its decimal point and
 * the current time as yyMMddHHmmss.
 */
package com.td.three.mmb.pay.swing;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$35  extends Thread{

    final SwintCardForCreditcardActivity activity;
    SwintCardForCreditcardActivity$35(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		this.activity = swintcardforcreditcardactivity;
	}

	public void run() {
	    String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());

	    //获取交易金额，去掉小数点
	    StringBuffer sbAmt = new StringBuffer(activity.amount);
	    // Removing the dot gives cents only when amount has two decimals: "12.50" becomes "1250",
	    // and "12" gets "00" appended to become "1200".
	    int dotIndex = sbAmt.indexOf(".");
	    if (sbAmt.indexOf(".") != -1) {
	    	sbAmt.deleteCharAt(dotIndex);
	    } else {
	    	sbAmt.append("00");
	    }
	    String amount = sbAmt.toString();
		activity.deviceApi.readCard(amount, time, (byte)0, true);
    }


}
