/*
 * UI-thread task posted after the master key load fails. It warns that master key loading failed
 * and asks the user to retry.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$14$2 implements Runnable {
	BluetoothBindActivity$14$2(BluetoothBindActivity$14 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.context.showMessage("提示", "主密钥灌注失败，请重试！", SweetAlertDialog.WARNING_TYPE, false);

	}

	final BluetoothBindActivity$14 outer$1;
}
