/*
 * Connects the shared JHL controller by deviceName instead of mac. An exception shows the
 * switched-on error without printing a trace.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$16 implements Runnable {
	BluetoothBindActivity$16(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {

		try {
			BluetoothBindActivity.mJHLController.connectName(30, context.deviceName);
		} catch (Exception e) {
			context.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.ERROR_TYPE, true);
		}
	}

	final BluetoothBindActivity context;
}
