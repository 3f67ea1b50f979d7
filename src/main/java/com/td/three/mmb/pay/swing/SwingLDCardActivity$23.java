/*
 * Opens the card reader for a payment of amt, accepting swiped, inserted IC and contactless cards,
 * waiting up to 20 seconds and showing the amount on the device. Results arrive through $23$1. If
 * opening fails, a timeout shows only a UI message. Other failures may show messages, then close
 * the reader if the connect flag set by $18 is still true, and clear that flag.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.td.three.mmb.pay.config.PayConstants;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

class SwingLDCardActivity$23 implements Runnable {
	SwingLDCardActivity$23(SwingLDCardActivity activity, BigDecimal amt) {
		super();
		this.activity = activity;
		this.amt = amt;
	}
	
	@Override
	public void run() {
		try {
			// The device prompt is built from the activity's amount string. For example, amount
			// "10.00" gives "交易金额：10.00元".
			this.activity.controller.startCardReadWithAmount(this.activity, new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD }, new StringBuilder(String.valueOf("交易金额：")).append(this.activity.amount).append("元").toString(), this.amt, 20L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, new SwingLDCardActivity$23$1(this));
		} catch (Exception ex) {
			ex.printStackTrace();
			// The timeout branch skips the close below, so the reader connection stays open.
			if (ex instanceof ProcessTimeoutException) {
				this.activity.runOnUiThread(new SwingLDCardActivity$23$2(this));
			} else {
				if (ex instanceof DeviceRTException)
					this.activity.runOnUiThread(new SwingLDCardActivity$23$3(this));
				// For SDK type "04", a device runtime error also dismisses the dialog and sends
				// message 7. The user may then see this text as well as the one from $23$3.
				if (PayConstants.sdkFlagType.equals("04") && ex instanceof DeviceRTException) {
					this.activity.progressDialog.dismiss();
					Message msg = Message.obtain();
					msg.what = 7;
					Bundle bundle = new Bundle();
					bundle.putString("meassage", "读卡器开启异常！");
					msg.setData(bundle);
					this.activity.newlandHandler.sendMessage(msg);
				}
				if (this.activity.newlandDevice_isConnect) {
					this.activity.controller.close();
					this.activity.newlandDevice_isConnect = false;
				}
			}
		}
	}
	final SwingLDCardActivity activity;
	private final BigDecimal amt;
}
