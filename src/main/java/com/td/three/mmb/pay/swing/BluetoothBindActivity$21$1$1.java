/*
 * UI-thread task that builds and shows a failure dialog, type 3, saying the master key import
 * failed. It sets setCancelable(false), and its confirm listener finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$21$1$1 implements Runnable {

	BluetoothBindActivity$21$1$1(BluetoothBindActivity$21$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		SweetAlertDialog dialog = new SweetAlertDialog(outer$1.outer$1.activity.mContext,
				3);
		dialog.setTitleText("操作失败");
		dialog.setContentText("导入主密匙失败");
		dialog.setConfirmText("确定");
		dialog.setConfirmClickListener(new BluetoothBindActivity$21$1$1$1(this));
		dialog.setCancelable(false);
		dialog.show();
	}

	final BluetoothBindActivity$21$1 outer$1;
}
