/*
 * Handler that calls openDevice on the activity when it receives message 0. Every other message
 * number is ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

/**
 * @Describe 收刷卡
 * 
 */
 class SwintCardForCreditcardActivity$26 extends Handler {

	final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$26(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.openDevice();
			break;
		}
	}
}
