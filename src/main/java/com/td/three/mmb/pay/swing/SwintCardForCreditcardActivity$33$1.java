/*
 * Confirm action of the device-mismatch dialog built by handler ($33) for messages 9 and 10. It
 * dismisses the dialog, starts GetDeviceInfo with action "rechoose" so another device can be
 * picked, and finishes the card activity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$33$1 implements
		SweetAlertDialog.OnSweetClickListener {
	 final SwintCardForCreditcardActivity$33 handler;

	 SwintCardForCreditcardActivity$33$1(SwintCardForCreditcardActivity$33 swintcardforcreditcardactivity$33) {
		this.handler = swintcardforcreditcardactivity$33;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
		Intent intent = new Intent(handler.activity, GetDeviceInfo.class);
		intent.setAction("rechoose");
		handler.activity.startActivity(intent);
		handler.activity.finish();
	}

}
