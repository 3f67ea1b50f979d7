/*
 * Confirm listener for an alert dialog: it dismisses the dialog given at construction, not the one
 * passed to onClick, and then finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$21 implements
	SweetAlertDialog.OnSweetClickListener {
	SwintCardForCreditcardActivity activity;
	SweetAlertDialog updateDialog;

	SwintCardForCreditcardActivity$21(SwintCardForCreditcardActivity activity,
			SweetAlertDialog sweetAlertDialog) {
		this.activity = activity;
		this.updateDialog = sweetAlertDialog;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		updateDialog.dismiss();
		activity.finish();
	}
}
