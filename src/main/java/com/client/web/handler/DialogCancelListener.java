/*
 * Cancel listener that finishes the screen owning the dialog; the stored Context must be an
 * Activity, or onCancel throws ClassCastException.
 */
package com.client.web.handler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	private Context context;

	DialogCancelListener(Context context) {
		this.context = context;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		((Activity) context).finish();
	}
}
