/*
 * On a dialog button press, dismisses the dialog this listener was built with and then finishes
 * the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$21 implements SweetAlertDialog.OnSweetClickListener {
	
	SwingLDCardActivity$21(SwingLDCardActivity activity, SweetAlertDialog dialog) {
		super();
		this.activity = activity;
		this.updateDialog= dialog;
	}
	
	@Override
	public void onClick(SweetAlertDialog dialog) {
		this.updateDialog.dismiss();
		this.activity.finish();
	}
	final SwingLDCardActivity activity;
	private final SweetAlertDialog updateDialog;
}
