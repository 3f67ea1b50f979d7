/*
 * Cancel action of the device-mismatch dialog shown by $31$1. It dismisses the dialog and finishes
 * the card activity, reached through deviceInfoListener.openListener, without offering another
 * device.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$31$1$2 implements SweetAlertDialog.OnSweetClickListener {
 final SwintCardForCreditcardActivity$31$1 deviceInfoListener;

 SwintCardForCreditcardActivity$31$1$2(SwintCardForCreditcardActivity$31$1 swintCardForCreditcardActivity$31$1) {
	this.deviceInfoListener = swintCardForCreditcardActivity$31$1;
}

@Override
public void onClick(SweetAlertDialog dialog) {
	dialog.dismissWithAnimation();
	deviceInfoListener.openListener.activity.finish();
}

}
