/*
 * Turns two broadcasts into calls on a shared CSwiperController. System headset-plug events update
 * its headsetPlugged flag and notify its uiCallback. The package's STOP_RECORDING broadcast
 * carries a numeric state that selects which controller notification runs. It reads and writes the
 * controller's fields directly, so log, uiCallback, state and headsetPlugged must be set before
 * broadcasts arrive.
 */
package com.elvotro.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CSwiperReceiver extends BroadcastReceiver {
	final CSwiperController swiper;

	CSwiperReceiver(CSwiperController swiper) {
		this.swiper = swiper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			int i = intent.getExtras().getInt("state");// 1插着(线控、没线控)
														// 0拔出
			int j = intent.getExtras().getInt("microphone");// 1有麦克风 0无麦克风
	        this.swiper.log.log("----state:" + i + "microphone" + j);
			// The plug details are logged a second time, in words, only while the controller is
			// recording.
			if (this.swiper.state == CSwiperControllerState.STATE_RECORDING) {
				this.swiper.log.log("received ACTION_HEADSET_PLUG: "
						+ (i == 0 ? "Unplugged" : "Plugged") + " "
						+ (j == 1 ? "Present" : "NotPresent"));
			}
			if (i == 0) {
				this.swiper.log.log("耳机拔出");
				swiper.headsetPlugged = false;
				this.swiper.uiCallback.onHeadsetUnplugged();
			} else if (i == 1) {
				// headsetPlugged becomes true for any plugged headset, but the UI hears about it
				// only when the microphone extra is 1; a headset without one is just logged. A
				// state value other than 0 or 1 changes nothing.
				this.swiper.headsetPlugged = true;
				if(j == 1){//有麦克风的才说明是刷卡器
					this.swiper.log.log("CSwiper.this: " + this.swiper);
					this.swiper.log.log("CSwiper.this.stateChangedListener: " + this.swiper.uiCallback);
					this.swiper.uiCallback.onHeadsetPlugged();
				}else{//无线控耳机打印状态位
					this.swiper.log.log("无麦克风的耳机插入");
				}
				
			}
        }
		if (intent.getAction().equals("com.elvotro.cswiper4.STOP_RECORDING")) {
			// The state extra picks the event: 2 ready to swipe, 3 card ready, 4 card removed, 5
			// decoding, 6 and 7 EMV start and end, 8 an error with errcode and errormsg extras, 9
			// a decode failure, 10 swipe data, 11 IC data. Any other value is ignored.
			switch (intent.getExtras().getInt("state")) {
			case 2:
				this.swiper.notifyReadyToSwipe();
				break;
			case 3:
				//可执行刷卡操作
				swiper.log.log("广播接收器,请刷卡");
				this.swiper.notifyCardReady();
				break;
			case 4:
				this.swiper.notifyCardRemoved();
				break;
			case 5:
				this.swiper.setDecoding();
				break;
			case 6:
				this.swiper.setComplete(false);
				this.swiper.notifyEmvStart();
				break;
			case 7:
				this.swiper.setComplete(false);
				this.swiper.notifyEmvEnd();
				break;
			case 8:
				this.swiper.setComplete(false);
				this.swiper.reset();
				this.swiper.notifyError(
						intent.getExtras().getInt("errcode"), intent.getExtras()
								.getString("errormsg"));
				break;
			case 9:
				// errresult 1 only reports a swipe failure and leaves the controller as it is.
				// Values 2, 3 and 4 also clear completion and reset it, and any other value does
				// nothing.
				switch (intent.getExtras().getInt("errresult")) {
				case 1:
					this.swiper
							.notifyDecodeResult(DecodeResult.DECODE_SWIPE_FAIL);
					return;
				case 2:
					this.swiper
							.notifyDecodeResult(DecodeResult.DECODE_CRC_ERROR);
					this.swiper.setComplete(false);
					this.swiper.reset();
					return;
				case 3:
					this.swiper
							.notifyDecodeResult(DecodeResult.DECODE_COMM_ERROR);
					this.swiper.setComplete(false);
					this.swiper.reset();
					return;
				case 4:
					this.swiper
							.notifyDecodeResult(DecodeResult.DECODE_UNKNOWN_ERROR);
					this.swiper.setComplete(false);
					this.swiper.reset();
					return;
				}
				break;
			case 10:
				//刷卡成功
				swiper.log.log("刷卡成功");
				// This path passes cardType -1 and null serial number and 55 data. Case 11 instead
				// reads all three from the extras.
				this.swiper.notifyCardData(
						intent.getExtras().getString("formatID"), intent
								.getExtras().getString("ksn"), intent
								.getExtras().getString("encTracks"), intent
								.getExtras().getInt("track1Length"), intent
								.getExtras().getInt("track2Length"), intent
								.getExtras().getInt("track3Length"), intent
								.getExtras().getString("randomNumber"),
						intent.getExtras().getString("maskedPAN"), intent
								.getExtras().getString("pan"), intent
								.getExtras().getString("expiryDate"), intent
								.getExtras().getString("cardHolderName"),
								intent.getExtras().getString("mac"),
						-1, null, null);
				break;
			case 11:
				//IC卡命令成功
				swiper.log.log("IC卡命令成功");
				this.swiper.notifyCardData(
						intent.getExtras().getString("formatID"), intent
								.getExtras().getString("ksn"), intent
								.getExtras().getString("encTracks"), intent
								.getExtras().getInt("track1Length"), intent
								.getExtras().getInt("track2Length"), intent
								.getExtras().getInt("track3Length"), intent
								.getExtras().getString("randomNumber"),
						intent.getExtras().getString("maskedPAN"), intent
								.getExtras().getString("pan"), intent
								.getExtras().getString("expiryDate"), intent
								.getExtras().getString("cardHolderName"),
								intent.getExtras().getString("mac"),
						intent.getExtras().getInt("cardType"), intent
								.getExtras().getByteArray("cardSeriNo"),
						intent.getExtras().getByteArray("ic55Data"));
				break;
			}
		}
	}
}
