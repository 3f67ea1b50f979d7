/*
 * Runs on the UI thread after $22 catches an exception and shows a warning that the work key
 * import failed. The dialog cannot be cancelled, so the only way out is the confirm button, whose
 * $22$2$1 listener closes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$22$2
implements Runnable {
	final BluetoothBindActivity$22 parent;
	
	BluetoothBindActivity$22$2(BluetoothBindActivity$22 parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		SweetAlertDialog dialog = new SweetAlertDialog(this.parent.activity.mContext, SweetAlertDialog.WARNING_TYPE);
		dialog.setTitleText("操作失败");
		dialog.setContentText("导入工作密匙失败");
		dialog.setConfirmText("确定");
		dialog.setConfirmClickListener(new BluetoothBindActivity$22$2$1(this));
		dialog.setCancelable(false);
		dialog.show();
	}
}
