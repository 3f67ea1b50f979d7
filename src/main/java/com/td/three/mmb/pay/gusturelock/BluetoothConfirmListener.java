/*
 * Only dismisses the dialog with its animation; the lock screen stays open and nothing else
 * changes.
 */
package com.td.three.mmb.pay.gusturelock;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Closes the prompt shown when the handset has no id to log in with.
 */
class BluetoothConfirmListener implements SweetAlertDialog.OnSweetClickListener {
	final LockActivity activity;

	BluetoothConfirmListener(LockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
	}
}
