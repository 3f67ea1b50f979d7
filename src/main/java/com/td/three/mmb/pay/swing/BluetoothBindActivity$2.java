/*
 * Dialog confirm listener that only dismisses the dialog with animation. The activity reference it
 * holds is not read.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$2 implements SweetAlertDialog.OnSweetClickListener {
	BluetoothBindActivity$2(BluetoothBindActivity context) {
		this.context = context;
	}

	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
	}

	final BluetoothBindActivity context;
}
