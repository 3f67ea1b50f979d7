package com.td.three.mmb.pay.view;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Returns to TabMainActivity. FLAG_ACTIVITY_CLEAR_TOP closes every activity stacked above an
 * existing instance, this screen included.
 */
class RevisePayPwdActivity$2 implements DialogInterface.OnClickListener {
	RevisePayPwdActivity$2(RevisePayPwdActivity revisePayPwdActivity) {
		this.activity = revisePayPwdActivity;
	}

	final RevisePayPwdActivity activity;

	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		dialog.dismiss();
		Intent intent = new Intent(activity, TabMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
