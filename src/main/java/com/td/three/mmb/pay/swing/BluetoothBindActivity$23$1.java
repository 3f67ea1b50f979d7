/*
 * Posted via runOnUiThread by $23 when connectPos reports no connection, because the toast must be
 * shown from the UI thread rather than from the worker.
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

class BluetoothBindActivity$23$1
implements Runnable {
	final BluetoothBindActivity$23 parent;

	BluetoothBindActivity$23$1(BluetoothBindActivity$23 parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		Toast.makeText(this.parent.activity, "连接终端失败!", Toast.LENGTH_LONG).show();
	}
}
