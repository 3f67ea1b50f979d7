/*
 * Wraps an optional dismiss listener and forwards each onDismiss to it. When the wrapped listener
 * is null, a dismiss does nothing, so callers may pass null.
 */
package com.td.three.mmb.pay.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

final class DialogDismissCallback implements OnDismissListener {

	final OnDismissListener listener;

	DialogDismissCallback(OnDismissListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}
}
