/*
 * Confirm-button listener for the merchant-authentication prompt that LoginStatusResponseHandler
 * shows when HIGH_STATUS is not 2; a click only dismisses the dialog.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 商户认证
 */
class MerchantAuthClickListener implements SweetAlertDialog.OnSweetClickListener {

	private final LoginStatusResponseHandler owner;

	MerchantAuthClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		// 隐藏sweetAlertDialog
		sweetAlertDialog.dismissWithAnimation();
	}
}
