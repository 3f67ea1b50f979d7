/*
 * Confirm action of the device-mismatch dialog shown by $31$1. After dismissing the dialog it
 * opens GetDeviceInfo with the action "rechoose" and finishes the card activity, so the user lands
 * on device selection. The activity is reached through deviceInfoListener.openListener.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$31$1$1 implements SweetAlertDialog.OnSweetClickListener {
 final SwintCardForCreditcardActivity$31$1 deviceInfoListener;

 SwintCardForCreditcardActivity$31$1$1(SwintCardForCreditcardActivity$31$1 swintCardForCreditcardActivity$31$1) {
	this.deviceInfoListener = swintCardForCreditcardActivity$31$1;
}

@Override
public void onClick(SweetAlertDialog dialog) {
	dialog.dismissWithAnimation();
	Intent intent = new Intent(deviceInfoListener.openListener.activity,GetDeviceInfo.class);
	intent.setAction("rechoose");
	deviceInfoListener.openListener.activity.startActivity(intent);
	deviceInfoListener.openListener.activity.finish();
}

}
