package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

class BluetoothBindActivity$24
extends Handler {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$24(BluetoothBindActivity paramBluetoothBindActivity) {
		this.activity = paramBluetoothBindActivity;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		default: {
			return;
		}
		case 0: {
			this.activity.updateDialogDes((String)paramMessage.obj);
			return;
		}
		case 1: {
			this.activity.bindMFPosDevice();
			return;
		}
		case 2: {
			this.activity.showLoadingDialog((String)paramMessage.obj);
		}
		}
	}
}
