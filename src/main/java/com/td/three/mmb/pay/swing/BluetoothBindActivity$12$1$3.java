/*
 * UI-thread task posted when the connect listener reports that no device was found. It shows a
 * warning asking the user to retry.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$12$1$3 implements Runnable {

	BluetoothBindActivity$12$1$3(BluetoothBindActivity$12$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.outer$1.context.showMessage("提示", "未找到设备，请重试！", SweetAlertDialog.WARNING_TYPE, false);
	}

	final BluetoothBindActivity$12$1 outer$1;
}
