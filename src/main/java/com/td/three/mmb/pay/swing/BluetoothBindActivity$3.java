package com.td.three.mmb.pay.swing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothBindActivity$3
extends BroadcastReceiver {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$3(BluetoothBindActivity paramBluetoothBindActivity) {
		this.activity = paramBluetoothBindActivity;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		this.activity.tyHandler.sendEmptyMessage(2);
	}
}
