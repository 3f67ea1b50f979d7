/*
 * Runnable that loads the master key through activity.controller with mode 1 and
 * activity.mainKeySrt, sending results to the $21$1 listener built once in the constructor. If the
 * call throws, it posts $21$2 to the UI thread and logs the failure.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.td.three.mmb.pay.device.newland.MasterKeyLoadListener;

class BluetoothBindActivity$21
implements Runnable {
	final BluetoothBindActivity activity;
	MasterKeyLoadListener loadMasterKeyListener;
	
	BluetoothBindActivity$21(BluetoothBindActivity activity) {
		this.activity = activity;
		this.loadMasterKeyListener = new BluetoothBindActivity$21$1(this);
	}

	@Override
	public void run() {
		try {
			this.activity.controller.loadMasterKey(1, this.activity.mainKeySrt, this.loadMasterKeyListener);
			return;
		}
		catch (Exception exception) {
			this.activity.runOnUiThread(new BluetoothBindActivity$21$2(this));
			Log.e("onLoadMasterKeyError", "主密钥装载失败");
			return;
		}
	}
}
