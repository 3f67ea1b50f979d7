/*
 * Confirm-button listener for the "no terminal bound" warning from LoginStatusStartHandler. It
 * dismisses the dialog, then opens BluetoothBindActivity with "action" set to ACTION_BOUND instead
 * of the handler's stored intent.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 绑定机具按钮
 */
class BindDeviceFromLoginClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusStartHandler owner;

	BindDeviceFromLoginClickListener(LoginStatusStartHandler owner) {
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
