/*
 * Runnable that loads the PIN key through activity.controller with mode 1 and the static
 * BluetoothBindActivity.pinKeySrt. Callbacks go to the $22$1 listener, which is created once per
 * instance. If the call throws, the $22$2 failure dialog is posted to the UI thread.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.td.three.mmb.pay.device.newland.PinKeyLoadListener;

class BluetoothBindActivity$22
implements Runnable {
	final BluetoothBindActivity activity;
	PinKeyLoadListener loadListener;
	
	BluetoothBindActivity$22(BluetoothBindActivity activity) {
		this.activity = activity;
		this.loadListener = new BluetoothBindActivity$22$1(this);
	}

	@Override
	public void run() {
		try {
			this.activity.controller.loadPinKey(1, BluetoothBindActivity.pinKeySrt, this.loadListener);
			return;
		}
		catch (Exception exception) {
			this.activity.runOnUiThread(new BluetoothBindActivity$22$2(this));
			Log.e("onLoadMasterKeyError", "工作密钥装载失败");
			return;
		}
	}
}
