/*
 * Background task that gets an encrypted PIN for a swiped card and then either submits the payment
 * or closes the screen. The activity's amount string is parsed to BigDecimal and passed, with the
 * card's account hash, to inputPwd.
 */
package com.td.three.mmb.pay.swing;

import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SwintCardForCreditcardActivity$20 implements Runnable {
	SwintCardForCreditcardActivity activity;
	SwipResult swipResult;

	SwintCardForCreditcardActivity$20(SwintCardForCreditcardActivity activity,
			SwipResult result) {
		this.activity = activity;
		this.swipResult = result;
	}

	public void run() {
		PinInputEvent pinInputEvent = null;
		BigDecimal amtbigDecimal = new BigDecimal(activity.amount);
		try 
		{
			pinInputEvent = activity.inputPwd(
					this.swipResult.getAccount().getAcctHashId(),
					amtbigDecimal, this.swipResult, null);
						 
			activity.pwdData = ISOUtils.hexString(pinInputEvent.getEncrypPin());
			// Each run of sixteen '0' characters in the hex PIN becomes sixteen 'F' characters,
			// for example 0000000000000000 becomes FFFFFFFFFFFFFFFF. Other values pass unchanged.
			Pattern pintest = Pattern.compile("0{16}");
			Matcher Ma = pintest.matcher(activity.pwdData);
			activity.pwdData = Ma.replaceAll("FFFFFFFFFFFFFFFF");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pinInputEvent stays null if inputPwd threw or returned null, and then the screen closes
		// without paying. An exception after the assignment still leads to cashIn.
		if (pinInputEvent == null) {
			activity.finish();
		} else {
			activity.cashIn();
		}
	}
}
