/*
 * Confirm-button listener for the dialog shown when TER_PHONE_TYPE is "02" or "03" under ISSPAGT
 * "1"; a click only dismisses it.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 不支持收款
 */
class ReceiptUnsupportedClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	ReceiptUnsupportedClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
	}
}
