/*
 * Broadcast receiver that ignores the intent and forwards every broadcast to tyHandler as code 2.
 * $30 handles code 2 by starting the terminal upgrade from the SD card file.
 */
package com.td.three.mmb.pay.swing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothBindActivity$3
extends BroadcastReceiver {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$3(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.activity.tyHandler.sendEmptyMessage(2);
	}
}
