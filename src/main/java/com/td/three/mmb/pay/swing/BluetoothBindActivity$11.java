/*
 * Handles messages for the activity. A message with what 0 hides the loading dialog and shows a
 * warning that the device connection failed, asking the user to reconnect or restart the device.
 * Other codes do nothing.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$11 extends Handler {

	BluetoothBindActivity$11(BluetoothBindActivity context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			context.dismissLoadingDialog();
			context.showMessage("提示", "设备连接异常，请重新连接或重启设备", SweetAlertDialog.WARNING_TYPE, true);
			break;
		default:
			break;
		}
	}

	final BluetoothBindActivity context;
}
