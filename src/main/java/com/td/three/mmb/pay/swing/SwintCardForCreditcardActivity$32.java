package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.td.three.mmb.pay.config.PayConstants;
import com.renlario.minipos.pub.al;
import com.renlario.minipos.pub.d;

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
		if(d.j(activity.getApplicationContext())){
			d.i(activity.getApplicationContext());
		}

		// A non-empty identifier uses d.b with the identifier and name. A null or empty one uses
		// d.d with the name and 30. If the result's a is false, the activity finishes.
		if (((this.activity.deviceInfo.getIdentifier() != null) && (!(this.activity.deviceInfo.getIdentifier().equals("")))
				? d.b(activity, this.activity.deviceInfo.getIdentifier(), this.activity.deviceInfo.getName())
				: d.d(activity, this.activity.deviceInfo.getName(), 30)).a){
			al r = d.c(activity
					.getApplicationContext());

			// An empty r.a posts message 2 with a failure text. With no bound serial, nothing is
			// posted.
			if (!TextUtils.isEmpty(r.a)) {
				
				if(!TextUtils.isEmpty(PayConstants.boundDeviceSn)){
					
					// This bundle only carries r.a for the comparison below. handler receives an
					// empty message 9, not this one.
					Message msg = new Message();
					msg.what = 9;
					Bundle bundle = new Bundle();
					bundle.putString("xnSn", r.a);
					msg.setData(bundle);
					activity.dismissLoadingDialog();
					
					// 连接的设备与绑定的设备不一致时断开
					if(!PayConstants.boundDeviceSn.equals(msg.getData().getString("xnSn"))){
						d.i(activity.getApplicationContext());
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
