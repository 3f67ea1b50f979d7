/*
 * Cancel action of that same mismatch dialog from $33. It dismisses the dialog with its animation
 * and finishes the card activity, leaving no device to retry.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$33$2 implements
		SweetAlertDialog.OnSweetClickListener {
	 final SwintCardForCreditcardActivity$33 handler;

	 SwintCardForCreditcardActivity$33$2(SwintCardForCreditcardActivity$33 swintcardforcreditcardactivity$33) {
		this.handler = swintcardforcreditcardactivity$33;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
		handler.activity.finish();
	}

}
