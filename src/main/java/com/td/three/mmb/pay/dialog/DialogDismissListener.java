/*
 * Wraps an optional dismiss listener and forwards each onDismiss to it. A null wrapped listener
 * turns a dismiss into a no-op instead of throwing.
 */
package com.td.three.mmb.pay.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

final class DialogDismissListener implements OnDismissListener {

	final OnDismissListener listener;

	DialogDismissListener(OnDismissListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}
}
