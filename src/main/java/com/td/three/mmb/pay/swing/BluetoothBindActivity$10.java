/*
 * Confirm-button listener for a SweetAlertDialog that only closes the dialog with its animation.
 * The stored activity reference is never read.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$10 implements
		SweetAlertDialog.OnSweetClickListener {

	BluetoothBindActivity$10(BluetoothBindActivity context) {
		this.context = context;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
	}

	final BluetoothBindActivity context;
}
