package com.td.three.mmb.pay.swing;

import com.melnonex.control.c;
import com.elvotro.android.fsk.a;
import com.elvotro.protol.android.o;

class BluetoothBindActivity$12$1 implements c {
	BluetoothBindActivity$12$1(BluetoothBindActivity$12 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onConnectSucc() {
		o response = outer$1.context.mBluetoothMposDevice.e();
		// With a null y, no serial is stored and goCheck never runs.
		if (response.y != null) {
			outer$1.context.deviceSN = a.c(response.y, 0,
					response.y.length);
			// goCheck goes through runOnUiThread rather than being called here directly.
			outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$1(this));
		}
	}

	public void onConnectFail() {
		outer$1.context.dismissLoadingDialog();
		outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$2(this));
	}

	/**
	 * Disconnects are ignored; no dialog is cleared and no message is shown.
	 */
	public void onDisconnected() {
	}

	public void onDeviceNotFind() {
		outer$1.context.dismissLoadingDialog();
		outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$3(this));
	}

	final BluetoothBindActivity$12 outer$1;
}
