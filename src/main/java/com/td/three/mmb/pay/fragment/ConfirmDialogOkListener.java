/*
 * Confirm button of the Bluetooth-off dialog on the main tab: it closes the dialog with its
 * animation, then asks the system to show its own enable-Bluetooth prompt.
 */
package com.td.three.mmb.pay.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * "Bluetooth is off, switch it on?": asks the system to switch Bluetooth on.
 */
class ConfirmDialogOkListener implements SweetAlertDialog.OnSweetClickListener {
	final MainFragment fragment;

	ConfirmDialogOkListener(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		// Started without a request code, so the fragment never learns whether the user agreed.
		fragment.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}
}
