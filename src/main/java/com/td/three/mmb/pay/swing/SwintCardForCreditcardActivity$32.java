package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.td.three.mmb.pay.config.PayConstants;
import com.renlario.minipos.pub.TerminalSnResult;
import com.renlario.minipos.pub.PosCommands;

/**
 * @Describe 连接设备
 * 
 */
 class SwintCardForCreditcardActivity$32 implements Runnable {

	final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$32(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	@Override
	public void run() {
		if(PosCommands.isPosConnected(activity.getApplicationContext())){
			PosCommands.disconnectPos(activity.getApplicationContext());
		}

		// A non-empty identifier uses connectPos with the identifier and name. A null or empty one uses
		// connectPosByNameOrSettings with the name and 30. If the result is not connected, the activity finishes.
		if (((this.activity.deviceInfo.getIdentifier() != null) && (!(this.activity.deviceInfo.getIdentifier().equals("")))
				? PosCommands.connectPos(activity, this.activity.deviceInfo.getIdentifier(), this.activity.deviceInfo.getName())
				: PosCommands.connectPosByNameOrSettings(activity, this.activity.deviceInfo.getName(), 30)).connected){
			TerminalSnResult r = PosCommands.getDeviceInfo(activity
					.getApplicationContext());

			// An empty r.serialNumber posts message 2 with a failure text. With no bound serial, nothing is
			// posted.
			if (!TextUtils.isEmpty(r.serialNumber)) {
				
				if(!TextUtils.isEmpty(PayConstants.boundDeviceSn)){
					
					// This bundle only carries r.serialNumber for the comparison below. handler receives an
					// empty message 9, not this one.
					Message msg = new Message();
					msg.what = 9;
					Bundle bundle = new Bundle();
					bundle.putString("xnSn", r.serialNumber);
					msg.setData(bundle);
					activity.dismissLoadingDialog();
					
					// 连接的设备与绑定的设备不一致时断开
					if(!PayConstants.boundDeviceSn.equals(msg.getData().getString("xnSn"))){
						PosCommands.disconnectPos(activity.getApplicationContext());
						activity.handler.sendEmptyMessage(9);
					}else {
						// On a match, the serial goes on the order, handler gets 5, and then
						// waitingcardXN runs.
						activity.order.setTrmmodno(msg.getData().getString(
								"xnSn"));
						activity.handler.sendEmptyMessage(5);
						activity.waitingcardXN();
					}

				}

			} else {
				Message msg = new Message();
				msg.what = 2;
				Bundle bundle = new Bundle();
				bundle.putString("msg", "获取信息失败！");
				msg.setData(bundle);
				activity.handler.sendMessage(msg);
			}
		}
		else {
			activity.finish();
		}
	}

}
