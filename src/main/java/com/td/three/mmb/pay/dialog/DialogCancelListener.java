/*
 * Wraps an optional cancel listener. On cancel it first forwards to the wrapped listener when
 * there is one, then calls MMAppMgr.activate(false) in every case, even when no listener was
 * given.
 */
package com.td.three.mmb.pay.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import com.tencent.mm.sdk.MMAppMgr;

final class DialogCancelListener implements OnCancelListener {

	final OnCancelListener listener;

	DialogCancelListener(OnCancelListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onCancel(dialog);
		}
		MMAppMgr.activate(false);
	}
}
