/*
 * Confirm listener for a SweetAlertDialog that dismisses the dialog with its animation and then
 * finishes the activity it was built with, closing the card screen.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 收刷卡 -信用卡版本
 * 
 */
 class SwintCardForCreditcardActivity$27 implements SweetAlertDialog.OnSweetClickListener {

	final SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$27(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	@Override
	public void onClick(SweetAlertDialog last) {
		last.dismissWithAnimation();
		activity.finish();
		
	}

}
