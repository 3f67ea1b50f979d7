/*
 * Confirm listener for the failure dialog built by BluetoothBindActivity$21$2. It dismisses the
 * dialog with animation, then finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$21$2$1 implements SweetAlertDialog.OnSweetClickListener {

	BluetoothBindActivity$21$2$1(BluetoothBindActivity$21$2 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		outer$1.outer$1.activity.finish();
	}

	final BluetoothBindActivity$21$2 outer$1;
}
