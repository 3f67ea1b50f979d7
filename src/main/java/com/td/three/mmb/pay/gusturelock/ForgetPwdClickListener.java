/*
 * Same reset as the too-many-attempts path, started from a tap. The saved pattern and the gesture
 * switch are cleared before the password login opens, and the lock screen finishes so Back cannot
 * reach it.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Intent;
import android.view.View;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.LoginActivity;

/**
 * Forgotten gesture: the gesture is cleared and the user logs in with the password.
 */
class ForgetPwdClickListener implements View.OnClickListener {
	final LockActivity activity;

	ForgetPwdClickListener(LockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppContext.sharedPref.putSharePrefString("LOCK_KEY", null);
		AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", false);
		activity.startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}
}
