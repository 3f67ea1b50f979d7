/*
 * UI-thread task posted by the connect listener's failure callback. It shows a warning that the
 * terminal connection failed, passing false as showMessage's last argument.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$12$1$2 implements Runnable {

	BluetoothBindActivity$12$1$2(BluetoothBindActivity$12$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.outer$1.context.showMessage("提示", "终端连接失败！", SweetAlertDialog.WARNING_TYPE, false);
	}

	final BluetoothBindActivity$12$1 outer$1;
}
