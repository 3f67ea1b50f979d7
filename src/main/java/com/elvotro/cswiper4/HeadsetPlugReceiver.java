/*
 * Maps headset-plug broadcasts onto the controller's uiCallback. A plug with a microphone reports
 * plugged, and every other headset event, including a plug without a microphone, reports
 * unplugged. Unlike CSwiperReceiver, it leaves headsetPlugged untouched.
 */
package com.elvotro.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机拔插广播接收器
 */
class HeadsetPlugReceiver extends BroadcastReceiver {
	final CSwiperController swiper;

	private HeadsetPlugReceiver(CSwiperController swiper) {
		this.swiper = swiper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			int i = intent.getExtras().getInt("state");
			int j = intent.getExtras().getInt("microphone");
			if ((i == 1) && (j == 1)) {
				this.swiper.uiCallback.onHeadsetPlugged();
				return;
			}
			this.swiper.uiCallback.onHeadsetUnplugged();
		}
	}
}
