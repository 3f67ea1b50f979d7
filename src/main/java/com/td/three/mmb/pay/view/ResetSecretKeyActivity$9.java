/*
 * Connects to the payment terminal when message 0 arrives and reads its serial number. It writes
 * the sign key only when that serial equals PayConstants.deviceSn. Types "04" and "02" connect by
 * identifier, falling back to the device name, and "03" connects with an empty address. Connect or
 * read failures post what=9 with arg1=0 and a text to rskHandler. Any exception is swallowed.
 */
package com.td.three.mmb.pay.view;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.td.three.mmb.pay.config.PayConstants;

class ResetSecretKeyActivity$9 implements Handler.Callback {
	ResetSecretKeyActivity$9(ResetSecretKeyActivity resetSecretKeyActivity) {
		this.activity = resetSecretKeyActivity;
	}

	final ResetSecretKeyActivity activity;
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			try {
				if (PayConstants.deviceType.equals("04") || PayConstants.deviceType.equals("02")) {
					activity.mac = PayConstants.device.getIdentifier();
					// An empty identifier makes the connection use the device name instead.
					if (!TextUtils.isEmpty(activity.mac)) {
						activity.rc = Controler.connectPos(activity.mac);
					} else {
						activity.rc = Controler.connectPos(PayConstants.device.getName());
					}
				}else if (PayConstants.deviceType.equals("03")) {
					activity.rc = Controler.connectPos("");
				}
				
				if (activity.rc.bConnected) {
					activity.openMFAudioFlag = false;

					ReadPosInfoResult r2 = Controler.ReadPosInfo();
					if (r2.commResult.equals(CommEnum.COMMRET.NOERROR)) {
						activity.sn = r2.sn;
						
						// On a serial mismatch nothing is written and no message is posted, so the
						// user gets no feedback.
						if (activity.sn.equals(PayConstants.deviceSn)) {
							activity.writeSignKey();
						}
					} else {
						Message msg2 = activity.rskHandler.obtainMessage();
						msg2.arg1 = 0;
						msg2.what = 9;
						msg2.obj = "获取设备信息失败";
						activity.rskHandler.sendMessage(msg2);
					}
				} else {
					Message msg3 = activity.rskHandler.obtainMessage();
					msg3.arg1 = 0;
					msg3.what = 9;
					msg3.obj = "设备连接失败";
					activity.rskHandler.sendMessage(msg3);
				}
			} catch (Exception e) {
			}
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage process the same message
		// afterwards.
		return false;
	}
}
