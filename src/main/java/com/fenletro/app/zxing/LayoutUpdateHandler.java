/*
 * Passes message code 222 to the activity's initTabs on the thread this handler was created on,
 * and ignores every other message.
 */
package com.fenletro.app.zxing;

import android.os.Handler;
import android.os.Message;

//更新layout
class LayoutUpdateHandler extends Handler {
	final MipcaActivityCapture activity;
	LayoutUpdateHandler(MipcaActivityCapture activity) {
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 222:
				activity.initTabs();
			break;

		default:
			break;
		}
	}
}
