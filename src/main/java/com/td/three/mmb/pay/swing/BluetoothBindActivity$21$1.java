/*
 * Master key load listener for the NewlandController path. Success logs, sends what 5 to
 * handlerMain and hides the loading dialog. Failure through onErron logs the text, hides the
 * loading dialog and posts the failure dialog task to the UI thread.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.td.three.mmb.pay.device.newland.MasterKeyLoadListener;

class BluetoothBindActivity$21$1 implements MasterKeyLoadListener {

	BluetoothBindActivity$21$1(BluetoothBindActivity$21 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onLoadMasterKeySucc() {
		Log.e("onLoadMasterKeySucc", "主密钥装载成功");
		outer$1.activity.handlerMain.sendEmptyMessage(5);
		outer$1.activity.dismissLoadingDialog();
	}

	public void onErron(int arg0, final String arg1) {
		Log.e("onErron", "=====" + arg1);
		outer$1.activity.dismissLoadingDialog();
		outer$1.activity.runOnUiThread(new BluetoothBindActivity$21$1$1(this));

	}

	final BluetoothBindActivity$21 outer$1;
}
