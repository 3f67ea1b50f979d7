/*
 * Worker thread that initialises Controler in Bluetooth mode and, only if that mode took effect,
 * connects to activity.mac and stores the result in activity.rc. On success it posts code 1 to
 * handlerMain; on failure it shows a toast on the UI thread.
 */
package com.td.three.mmb.pay.swing;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

class BluetoothBindActivity$23 extends Thread {
	final BluetoothBindActivity activity;
	
	BluetoothBindActivity$23(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Controler.Init(this.activity, CommEnum.CONNECTMODE.BLUETOOTH, 3);
		if (CommEnum.CONNECTMODE.BLUETOOTH == Controler.GetMode()) {
			this.activity.rc = Controler.connectPos(this.activity.mac);
			if (this.activity.rc.bConnected) {
				this.activity.handlerMain.sendEmptyMessage(1);
			} else
				this.activity.runOnUiThread(new BluetoothBindActivity$23$1(this));
		}
	}
}
