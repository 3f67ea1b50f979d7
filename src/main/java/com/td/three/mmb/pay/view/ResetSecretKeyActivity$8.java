/*
 * Handles the reader messages on the looper of the thread that built it. Code 1 accepts a
 * non-empty serial number, stores it globally and starts key writing; otherwise it shows a failure
 * dialog. Code 2 loads the PIN key. Code 3 shows the error text supplied by the listener.
 */
package com.td.three.mmb.pay.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.td.three.mmb.pay.config.PayConstants;

class ResetSecretKeyActivity$8 extends Handler {
	ResetSecretKeyActivity$8(ResetSecretKeyActivity resetSecretKeyActivity) {
		this.activity = resetSecretKeyActivity;
	}

	final ResetSecretKeyActivity activity;

	@Override
	public void handleMessage(Message msg) {
		String sn;
		switch (msg.what) {
		case 1:
			sn = msg.getData().getString("DeviceSn");
			// A null serial and an empty serial are both treated as a failed device info read.
			if (sn != null && !sn.equals("")) {
				PayConstants.deviceSn = sn;
				activity.writeSignKey();
			} else {
				activity.showMessage("提示", "获取设备信息失败！",
						1, true);
			}
			break;
		case 2:
			Log.d("JHL", "灌注工作密钥");
			
			activity.loadJHLPinKey();
			break;
		case 3:
			String errorMsg = msg.getData().getString("errorMsg");
			activity.showMessage("提示", errorMsg,
					1, true);
			break;
		default:
			break;
		}
	}
}
