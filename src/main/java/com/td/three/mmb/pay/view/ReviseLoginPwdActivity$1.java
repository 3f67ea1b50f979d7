package com.td.three.mmb.pay.view;

import android.view.View;

/**
 * Sends the submit button click to the activity's checks and request.
 */
class ReviseLoginPwdActivity$1 implements View.OnClickListener {
	ReviseLoginPwdActivity$1(ReviseLoginPwdActivity reviseLoginPwdActivity) {
		this.activity = reviseLoginPwdActivity;
	}

	final ReviseLoginPwdActivity activity;

	@Override
	public void onClick(View v) {
		activity.submit();
	}
}
