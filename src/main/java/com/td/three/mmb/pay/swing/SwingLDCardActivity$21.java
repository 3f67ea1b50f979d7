package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Dismisses the dialog and closes the whole activity.
 */
class SwingLDCardActivity$21 implements SweetAlertDialog.OnSweetClickListener {
	
	SwingLDCardActivity$21(SwingLDCardActivity $outer, SweetAlertDialog dialog) {
		super();
		this.this$= $outer;
		this.updateDialog= dialog;
	}
	
	@Override
	public void onClick(SweetAlertDialog dialog) {
		this.updateDialog.dismiss();
		this.this$.finish();
	}
	final SwingLDCardActivity this$;
	private final SweetAlertDialog updateDialog;
}
