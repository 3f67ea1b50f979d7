/*
 * Main-thread handler that dismisses the loading dialog for every message. For what 1 it copies
 * xnSn into deviceSN, runs goCheck with "0" and toasts the bundled "msg" text; for 2 it calls
 * openDevice; 3 and other codes do nothing more.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class BluetoothBindActivity$34
extends Handler {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$34(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		this.activity.dismissLoadingDialog();

		if (message.what == 1) {
			this.activity.deviceSN = this.activity.xnSn;
			this.activity.goCheck(this.activity.xnSn, "0");
			String str = message.getData().getString("msg");
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(this.activity.mContext, str, 0).show();
			return; 
		}
		if (message.what == 2) {
			this.activity.openDevice();
			return; 
		}
		if (message.what == 3) {
			return;
		}
	}
}
