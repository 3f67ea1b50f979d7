/*
 * Confirm-button listener for the "no terminal bound" warning from LoginStatusResponseHandler. It
 * dismisses the dialog, then opens BluetoothBindActivity with the "action" extra set to
 * ACTION_BOUND, using the handler's fragment as context.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 绑定机具按钮
 */
class BindDeviceClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	BindDeviceClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		Intent intent = new Intent(owner.fragment.getActivity(), BluetoothBindActivity.class);
		intent.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
		owner.fragment.startActivity(intent);
	}
}
