/*
 * Runs readCard on the device controller and accepts swipe, contact IC and contactless cards for
 * the amount given at construction, with a 20-second timeout and a prompt showing the activity's
 * amount string. Results arrive through $23$1. Failures are split by type: a timeout shows a
 * message, and a device runtime error shows another. Every failure that is not a timeout closes
 * the controller if it is marked connected.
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

// 开启新大陆读卡器，同时支持刷卡、IC卡、非接触卡三种模式，结果由SwintCardForCreditcardActivity$23$1回调

class SwintCardForCreditcardActivity$23 implements Runnable {
	SwintCardForCreditcardActivity activity;
	BigDecimal amt;

	SwintCardForCreditcardActivity$23(SwintCardForCreditcardActivity activity, BigDecimal amount) {
		this.activity = activity;
		this.amt = amount;
	}

	// 在里面启动刷卡
	public void run() {
		try 
		{
			activity.controller.readCard(activity,
					new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD },
					"交易金额：" + activity.amount + "元", amt, 20L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER,
					// 处理读卡结果的回调
					new SwintCardForCreditcardActivity$23$1(this));
		} catch (Exception e) 
		{
			// 注意超时异常的描述
			e.printStackTrace();
			// A timeout skips the device-close step below, so the controller stays open.
			if ((e instanceof ProcessTimeoutException)){
				activity.runOnUiThread(new SwintCardForCreditcardActivity$23$2(this));
			}
			else {
				if ((e instanceof DeviceRTException)){
					activity.runOnUiThread(new SwintCardForCreditcardActivity$23$3(this));
				}

				// With sdkFlagType "04", a DeviceRTException both posts $23$3 and sends message 7,
				// so two error messages are requested.
				if (PayConstants.sdkFlagType.equals("04") && e instanceof DeviceRTException) 
				{
					activity.progressDialog.dismiss();
					Message msg = Message.obtain();
					msg.what = 7;
					Bundle bundle = new Bundle();
					bundle.putString("meassage", "读卡器开启异常！");
					msg.setData(bundle);
					activity.newlandHandler.sendMessage(msg);
				}

				if (activity.newlandDevice_isConnect) 
				{
					activity.controller.close();
					// Clearing the flag after close keeps a later error from closing the
					// controller again.
					activity.newlandDevice_isConnect = false;
				}
			}
		}
	}
}
