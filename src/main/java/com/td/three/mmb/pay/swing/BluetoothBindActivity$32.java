/*
 * Open-device callback for activity.reader. Success queries device info through $32$1; failure
 * dismisses the loading dialog and calls openXNDevice directly, without the TAG check that $32$1
 * applies.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;

class BluetoothBindActivity$32
implements BasicReaderListeners.OpenDeviceListener {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$32(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void openSucc() {
		this.activity.reader.getDeviceInfo(new BluetoothBindActivity$32$1(this));
	}

	@Override
	public void openFail() {
		this.activity.dismissLoadingDialog();
		this.activity.openXNDevice();
	}
}
