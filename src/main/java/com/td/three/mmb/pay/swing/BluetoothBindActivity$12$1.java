/*
 * Connect listener created by the connect task. On success it reads the device response, stores
 * the terminal number as a hex string in deviceSN and posts the goCheck task to the UI thread. On
 * failure or device-not-found it hides the loading dialog and then posts a warning task.
 */
package com.td.three.mmb.pay.swing;

import com.melnonex.control.BtConnectListener;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.protol.android.CommandResponse;

class BluetoothBindActivity$12$1 implements BtConnectListener {
	BluetoothBindActivity$12$1(BluetoothBindActivity$12 outer$1) {
		this.outer$1 = outer$1;
	}

	public void onConnectSucc() {
		CommandResponse response = outer$1.context.mBluetoothMposDevice.getResponse();
		// When the response has no terminal number, neither goCheck nor any message follows.
		if (response.terminalNumber != null) {
			outer$1.context.deviceSN = ByteUtil.toHexString(response.terminalNumber, 0,
					response.terminalNumber.length);
			outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$1(this));
		}
	}

	public void onConnectFail() {
		outer$1.context.dismissLoadingDialog();
		outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$2(this));
	}

	/**
	 * Disconnects are ignored by this listener.
	 */
	public void onDisconnected() {
	}

	public void onDeviceNotFind() {
		outer$1.context.dismissLoadingDialog();
		outer$1.context.runOnUiThread(new BluetoothBindActivity$12$1$3(this));
	}

	final BluetoothBindActivity$12 outer$1;
}
