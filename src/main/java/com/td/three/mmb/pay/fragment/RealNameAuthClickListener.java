/*
 * Confirm-button listener for the real-name prompt that LoginStatusResponseHandler shows when
 * USR_STATUS is neither 0 nor 2; a click only dismisses the dialog.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 实名认证
 */
class RealNameAuthClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	RealNameAuthClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		// 隐藏sweetAlertDialog
		sweetAlertDialog.dismissWithAnimation();
	}
}
