/*
 * Main-thread handler for the Controler path. Code 0 updates the dialog text and code 2 shows the
 * loading dialog, both casting msg.obj to String; code 1 calls bindMFPosDevice, and any other code
 * is ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

class BluetoothBindActivity$24
extends Handler {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$24(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		default: {
			return;
		}
		case 0: {
			this.activity.updateDialogDes((String)msg.obj);
			return;
		}
		case 1: {
			this.activity.bindMFPosDevice();
			return;
		}
		case 2: {
			this.activity.showLoadingDialog((String)msg.obj);
		}
		}
	}
}
