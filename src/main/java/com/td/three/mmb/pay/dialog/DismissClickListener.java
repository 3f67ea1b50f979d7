package com.td.three.mmb.pay.dialog;

import android.content.DialogInterface;

/**
 * Used internally to have the OK button cancel the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener() {
	}
	@Override
	public void onClick(DialogInterface dialog, int i) {
		// cancel rather than dismiss, so any OnCancelListener on the dialog also runs.
		dialog.cancel();
	}
}
