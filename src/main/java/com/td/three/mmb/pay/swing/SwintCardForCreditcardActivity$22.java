/*
 * Dialog button listener that only dismisses the dialog captured at construction and leaves the
 * activity open, unlike $21.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$22 implements
	SweetAlertDialog.OnSweetClickListener {
	SwintCardForCreditcardActivity activity;
	SweetAlertDialog updateDialog;

	SwintCardForCreditcardActivity$22(SwintCardForCreditcardActivity activity,
			SweetAlertDialog sweetAlertDialog) {
		this.activity = activity;
		this.updateDialog = sweetAlertDialog;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		updateDialog.dismiss();

	}
}
