/*
 * On a dialog button press, dismisses only the dialog it was built with. Unlike $21, it leaves the
 * activity open and never reads its activity field.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$22 implements SweetAlertDialog.OnSweetClickListener {
	
	SwingLDCardActivity$22(SwingLDCardActivity activity, SweetAlertDialog dialog) {
		super();
		this.activity = activity;
		this.updateDialog= dialog;
	}
	
	@Override
	public void onClick(SweetAlertDialog dialog) {
		this.updateDialog.dismiss();
	}
	final SwingLDCardActivity activity;
	private final SweetAlertDialog updateDialog;
}
