/*
 * Runs PIN entry for a swiped magnetic card and stores the encrypted PIN as hex in pwdData. It
 * then either submits the payment through cashIn or finishes the activity. The activity's amount
 * string is parsed to a BigDecimal for the PIN prompt.
 */
package com.td.three.mmb.pay.swing;

import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SwingLDCardActivity$20 implements java.lang.Runnable {
	SwingLDCardActivity$20(SwingLDCardActivity activity, SwipResult pInstGroupLst) {
		super();
		this.activity = activity;
		this.swipRslts= pInstGroupLst;
	}
	
	@Override
	public void run() {
		PinInputEvent pinEnvent = null;
		BigDecimal bigamt = new BigDecimal(this.activity.amount);
		
		try {
			pinEnvent = this.activity.inputPwd(this.swipRslts.getAccount().getAcctHashId(), bigamt, this.swipRslts, null);
			this.activity.pwdData= ISOUtils.hexString(pinEnvent.getEncrypPin());
			// Each run of sixteen zeros in the hex PIN becomes sixteen F characters. For example,
			// "0000000000000000" turns into "FFFFFFFFFFFFFFFF".
			Pattern pattern = Pattern.compile("0{16}");
			Matcher matcher = pattern.matcher(this.activity.pwdData);
			this.activity.pwdData= matcher.replaceAll("FFFFFFFFFFFFFFFF");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A failure inside inputPwd leaves pinEnvent null, so the activity finishes instead of
		// submitting.
		if(pinEnvent == null) {
			this.activity.finish();
		} else {
			this.activity.cashIn();
		}
		
	}
	final SwingLDCardActivity activity;
	private final SwipResult swipRslts;
}
