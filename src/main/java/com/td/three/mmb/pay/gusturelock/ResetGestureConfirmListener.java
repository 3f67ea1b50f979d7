/*
 * Confirm action of a dialog shown by LockActivity. It clears LOCK_KEY, turns GUSTUREON off, opens
 * LockSetupActivity and closes the lock screen, so a new pattern must be drawn before the lock is
 * on again.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Intent;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Too many wrong patterns in the settings: the gesture is cleared and a new one is set.
 */
class ResetGestureConfirmListener implements SweetAlertDialog.OnSweetClickListener {
	final LockActivity activity;

	ResetGestureConfirmListener(LockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismiss();
		AppContext.sharedPref.putSharePrefString("LOCK_KEY", null);
		AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", false);
		activity.startActivity(new Intent(activity, LockSetupActivity.class));
		activity.finish();
	}
}
