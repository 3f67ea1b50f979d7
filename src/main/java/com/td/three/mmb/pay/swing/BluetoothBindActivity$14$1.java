/*
 * Listener for the work key load. On success it posts bindPosDevice to the UI thread. On error it
 * first closes the device channel, then posts a failure message.
 */
package com.td.three.mmb.pay.swing;

import com.melnonex.control.PinKeyLoadListener;

class BluetoothBindActivity$14$1 implements PinKeyLoadListener {
	BluetoothBindActivity$14$1(BluetoothBindActivity$14 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onLoadPinKeySucc() {
		outer$1.context.runOnUiThread(new BluetoothBindActivity$14$1$1(this));
	}

	public void onError(int errorMsg, String msg) {
		outer$1.context.mBluetoothMposDevice.closeChannel();
		outer$1.context.runOnUiThread(new BluetoothBindActivity$14$1$2(this));
	}

	final BluetoothBindActivity$14 outer$1;
}
