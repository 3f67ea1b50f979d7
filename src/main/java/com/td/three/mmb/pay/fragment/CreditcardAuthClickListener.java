/*
 * Confirm-button listener for the same-name credit card prompt in LoginStatusResponseHandler. It
 * dismisses the dialog and then starts CreditcardAuthenticateActivity from the owning handler's
 * fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 同名信用卡认证
 */
class CreditcardAuthClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	CreditcardAuthClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		// 隐藏sweetAlertDialog
		sweetAlertDialog.dismissWithAnimation();
		Intent intent = new Intent(owner.fragment.getActivity(), CreditcardAuthenticateActivity.class);
		owner.fragment.startActivity(intent);
	}
}
