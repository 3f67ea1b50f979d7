package com.td.three.mmb.pay.swing;

import android.content.DialogInterface;

class BluetoothBindActivity$25
implements DialogInterface.OnClickListener {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$25(BluetoothBindActivity paramBluetoothBindActivity) {
		this.activity = paramBluetoothBindActivity;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.cancel();
		this.activity.finish();
	}
}
