/*
 * Master key load listener that chains the next step. On success it creates the PIN key listener
 * and loads the static pinKey with index byte 0. On error it closes the channel and posts a
 * warning.
 */
package com.td.three.mmb.pay.swing;

import com.melnonex.control.MasterKeyLoadListener;

class BluetoothBindActivity$14 implements MasterKeyLoadListener {
	BluetoothBindActivity$14(BluetoothBindActivity context) {
		this.context = context;
	}

	public void onLoadMasterKeySucc() {
		// The PIN key load runs only while no listener exists yet. A second master key success on
		// the same activity therefore does not load the PIN key again.
		if (context.mLoadPinKeyListener == null) {
			context.mLoadPinKeyListener = new BluetoothBindActivity$14$1(
					this);
			context.mBluetoothMposDevice.loadPinKey(Byte.valueOf((byte) 0),
					BluetoothBindActivity.pinKey, context.mLoadPinKeyListener);
		}
	}

	public void onError(int errorMsg, String msg) {
		context.mBluetoothMposDevice.closeChannel();
		context.runOnUiThread(new BluetoothBindActivity$14$2(this));
	}

	final BluetoothBindActivity context;
}
