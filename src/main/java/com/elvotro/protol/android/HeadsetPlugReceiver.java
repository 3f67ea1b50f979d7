/*
 * Maps headset-plug broadcasts onto the owning CardReaderProtocol, setting its deviceState and
 * calling its listener. Only a plug with a microphone makes the device ready, since a plug without
 * one is handled like an unplug; state values other than 0 and 1 change nothing.
 */
package com.elvotro.protol.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetPlugReceiver extends BroadcastReceiver {

	final CardReaderProtocol owner;

	HeadsetPlugReceiver(CardReaderProtocol protocol) {
		super();
		this.owner = protocol;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// Bundle.getInt gives 0 for a missing extra, so an intent without state reads as
			// unplugged.
			int state = intent.getExtras().getInt("state");//插入的状态，0否 1是。
			int microphone = intent.getExtras().getInt("microphone");//是否有麦克风插入否0 1是. 有些耳机插入，有些无麦克风
			owner.log.d("----state:" + state + "microphone" + microphone);
			if (state == 0) { //耳机拔出
				owner.deviceState = owner.STATE_UNPLUGGED;
				owner.log.d("耳机拔出"+owner.deviceState);
				owner.listener.onDeviceUnplugged();
			} else if (state == 1) { //耳机插入
				if (microphone == 1) { //插入的耳机带有mic
					owner.deviceState = owner.STATE_READY;
					owner.log.d("DeviceDetectState :"+owner.deviceState);
					owner.listener.onDevicePlugged();
				} else {
					owner.deviceState = owner.STATE_UNPLUGGED;
					owner.listener.onDeviceUnplugged();
					owner.log.d("无麦克风的耳机插入"+owner.deviceState);
				}
			}
		}
	}

}
