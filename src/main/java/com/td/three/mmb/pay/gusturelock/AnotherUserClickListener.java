/*
 * Opens the password login for a different account and finishes the lock screen so Back does not
 * return to it; the saved gesture is left untouched.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Intent;
import android.view.View;

import com.td.three.mmb.pay.view.LoginActivity;

/**
 * Another account: the password login opens.
 */
class AnotherUserClickListener implements View.OnClickListener {
	final LockActivity activity;

	AnotherUserClickListener(LockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}
}
