/*
 * Confirm-button listener for the disabled-account warning in LoginStatusStartHandler; a click
 * only dismisses the dialog with its animation, so the stored intent is not launched.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 账户禁用
 */
class AccountDisabledFromLoginClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusStartHandler owner;

	AccountDisabledFromLoginClickListener(LoginStatusStartHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
	}
}
