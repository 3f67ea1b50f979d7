/*
 * Confirm-button listener for the disabled-account warning in LoginStatusResponseHandler; a click
 * only dismisses the dialog with its animation and starts nothing else.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 账户禁用
 */
class AccountDisabledClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	AccountDisabledClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
	}
}
