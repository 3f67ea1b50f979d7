/*
 * Confirm listener that dismisses the tapped dialog with its animation and then finishes the
 * activity passed to the constructor, ending the card screen.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * @Describe 刷卡
 */
 class SwintCardForCreditcardActivity$30 implements SweetAlertDialog.OnSweetClickListener {

	 final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$30(SwintCardForCreditcardActivity swintCardForCreditcardActivity) {
		this.activity = swintCardForCreditcardActivity;
	}

	@Override
	public void onClick(SweetAlertDialog last) {
		last.dismissWithAnimation();
		activity.finish();
	}

}
