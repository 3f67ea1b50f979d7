package com.td.three.mmb.pay.view;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Closes the success dialog and opens LoginActivity; this screen is not finished here.
 */
class ReviseLoginPwdActivity$2 implements DialogInterface.OnClickListener {
	ReviseLoginPwdActivity$2(ReviseLoginPwdActivity reviseLoginPwdActivity) {
		this.activity = reviseLoginPwdActivity;
	}

	final ReviseLoginPwdActivity activity;

	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		dialog.dismiss();
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
	}
}
