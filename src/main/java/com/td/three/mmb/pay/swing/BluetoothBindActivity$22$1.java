/*
 * Forwards the outcome of a PIN key load to the owning activity's main handler, posting message 2
 * with the error text on failure and message 6 on success.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.device.newland.PinKeyLoadListener;

class BluetoothBindActivity$22$1
implements PinKeyLoadListener {
	final BluetoothBindActivity$22 parent;

	BluetoothBindActivity$22$1(BluetoothBindActivity$22 parent) {
		this.parent = parent;
	}

	@Override
	public void onErron(int code, String message) {
		this.parent.activity.handlerMain.obtainMessage(2, "密钥导入失败:" + message).sendToTarget();
		this.parent.activity.dismissLoadingDialog();
	}

	@Override
	public void onLoadPinKeySucc() {
		// Unlike the failure path, success does not dismiss the loading dialog here.
		this.parent.activity.handlerMain.sendEmptyMessage(6);
	}
}
