/*
 * Asks the shared JHL controller to connect to the device at mac, with 30 as the first argument.
 * If that throws, it prints the stack trace and shows an error asking the user to make sure the
 * device is switched on.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$15 implements Runnable {
	BluetoothBindActivity$15(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {
		try {
			BluetoothBindActivity.mJHLController.onConnectBluetooth(30, context.mac);
		} catch (Exception e) {
			e.printStackTrace();
			context.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.ERROR_TYPE, true);
		}
	}

	final BluetoothBindActivity context;
}
