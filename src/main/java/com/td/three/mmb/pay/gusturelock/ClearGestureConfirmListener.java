/*
 * Confirm button of the too-many-attempts dialog. It closes the dialog at once, erases the saved
 * pattern (LOCK_KEY) and turns the gesture switch (GUSTUREON) off, then opens the password login
 * and finishes the lock screen.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Intent;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Too many wrong patterns at the gesture login: the gesture is cleared and the password login opens.
 */
class ClearGestureConfirmListener implements SweetAlertDialog.OnSweetClickListener {
	final LockActivity activity;

	ClearGestureConfirmListener(LockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismiss();
		AppContext.sharedPref.putSharePrefString("LOCK_KEY", null);
		AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", false);
		activity.startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}
}
