/*
 * Confirm-button handler that closes the SweetAlertDialog it is attached to, with its dismiss
 * animation; XYFJActivity uses it on the camera-permission warning.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DismissClickListener implements SweetAlertDialog.OnSweetClickListener {
	final XYFJActivity activity;
	DismissClickListener(final XYFJActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(SweetAlertDialog sDialog) {
		sDialog.dismissWithAnimation();
	}
}
