package com.elvotro.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机拔插广播接收器
 */
class HeadsetPlugReceiver extends BroadcastReceiver {
	final CSwiperController swiper;

	private HeadsetPlugReceiver(CSwiperController paramCSwiper) {
		this.swiper = paramCSwiper;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		if (paramIntent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			int i = paramIntent.getExtras().getInt("state");
			int j = paramIntent.getExtras().getInt("microphone");
			if ((i == 1) && (j == 1)) {
				this.swiper.uiCallback.onHeadsetPlugged();
				return;
			}
			this.swiper.uiCallback.onHeadsetUnplugged();
		}
	}
}
