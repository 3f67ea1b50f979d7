/*
 * Confirm-button listener for the user-center instructions that LoginStatusResponseHandler shows
 * when USR_STATUS is 0; a click only dismisses the dialog and navigates nowhere.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 提示到用户中心完成认证
 */
class UserCenterInfoClickListener implements SweetAlertDialog.OnSweetClickListener {
	private final LoginStatusResponseHandler owner;

	UserCenterInfoClickListener(LoginStatusResponseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		// 隐藏sweetAlertDialog
		sweetAlertDialog.dismissWithAnimation();
	}
}
