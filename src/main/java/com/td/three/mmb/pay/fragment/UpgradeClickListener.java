/*
 * Confirm-button listener for the mandatory terminal upgrade dialog that
 * LoginStatusResponseHandler shows when UPDATE_TAG is "1". It dismisses the dialog, then opens
 * TerminalUpgradeActivity from the owning handler's fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.TerminalUpgradeActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 升级
 */
class UpgradeClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	UpgradeClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		Intent intent = new Intent(owner.fragment.getActivity(), TerminalUpgradeActivity.class);
		owner.fragment.startActivity(intent);
	}
}
