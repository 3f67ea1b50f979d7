/*
 * Confirm listener for the master key failure dialog. It dismisses the dialog, then finishes the
 * activity, so confirming leaves the binding screen.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$21$1$1$1 implements SweetAlertDialog.OnSweetClickListener {

	BluetoothBindActivity$21$1$1$1(BluetoothBindActivity$21$1$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		outer$1.outer$1.outer$1.activity.finish();
	}

	final BluetoothBindActivity$21$1$1 outer$1;
}
