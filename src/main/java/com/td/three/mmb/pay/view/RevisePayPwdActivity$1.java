package com.td.three.mmb.pay.view;

import android.view.View;

/**
 * Sends the submit button click to the activity's checks and request.
 */
class RevisePayPwdActivity$1 implements View.OnClickListener {
	RevisePayPwdActivity$1(RevisePayPwdActivity revisePayPwdActivity) {
		this.activity = revisePayPwdActivity;
	}

	final RevisePayPwdActivity activity;

	@Override
	public void onClick(View v) {
		activity.submit();
	}
}
