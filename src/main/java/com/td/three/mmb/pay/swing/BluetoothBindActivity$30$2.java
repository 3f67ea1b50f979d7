/*
 * Upgrade thread started by $30 case 2. It sizes a buffer with parent.is.available(), reads the
 * stream into it in one call and passes the bytes to deviceApi.upgrade with the given listener. A
 * returned flag of "1" sends code 3 to tyHandler. An empty stream skips the upgrade, and any
 * exception, including one from a null stream, is printed and ends the thread.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.callback.UpgradeListener2;

class BluetoothBindActivity$30$2
extends Thread {
	private byte[] file;
	private String flag;
	final BluetoothBindActivity$30 parent;
	final UpgradeListener2 upgradeListener;
	
	BluetoothBindActivity$30$2(BluetoothBindActivity$30 parent, UpgradeListener2 listener) {
		this.parent = parent;
		this.upgradeListener = listener;
	}

	@Override
	public void run() {
		try {
			int i = this.parent.is.available();
			if (i > 0) {
				this.file = new byte[i];
				this.parent.is.read(this.file);
				this.flag = this.parent.activity.deviceApi.upgrade(this.file, this.upgradeListener);
				if (this.flag.equals("1"))
					this.parent.activity.tyHandler.sendEmptyMessage(3);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
