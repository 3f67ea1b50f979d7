/*
 * Runs the JHL binding flow step chosen by msg.what. What 1 loads the work key, 2 runs the device
 * check, 3 binds the POS device, and 4 shows an error text taken from the bundle. Other values are
 * ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$18 extends Handler {
	BluetoothBindActivity$18(BluetoothBindActivity context) {
		this.context = context;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			Log.d("JHL", "灌注工作密钥");
			context.loadJHLPinKey();
			break;
		case 2:
			// The guard reads the activity's deviceSN, but the check uses the serial copied into
			// the message bundle, with type "5". A null or empty serial shows an error instead.
			if (context.deviceSN != null && !context.deviceSN.equals("")) {
				Bundle bundle1 = msg.getData();
				String deviceSN = bundle1.getString("DeviceSn");
				context.goCheck(deviceSN, "5");
			} else {
				context.showMessage("提示", "获取设备信息失败！", SweetAlertDialog.ERROR_TYPE, true);
			}
			break;
		case 3:
			context.bindPosDevice();
			break;
		case 4:
			// bundle and message are only holders and are overwritten by every what 4 message.
			bundle = msg.getData();
			message = bundle.getString("errorMsg");
			// If the bundle has no "errorMsg", message is null, and that null goes to showMessage.
			context.showMessage("提示", message, SweetAlertDialog.ERROR_TYPE, true);
			break;
		}
	}

	final BluetoothBindActivity context;
	private Bundle bundle;
	private String message;
}
