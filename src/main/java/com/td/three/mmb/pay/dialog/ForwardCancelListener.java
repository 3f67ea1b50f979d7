package com.td.three.mmb.pay.dialog;

import android.content.DialogInterface;

/**
 * Used internally to forward cancel calls to another listener.
 */
final class ForwardCancelListener implements DialogInterface.OnCancelListener {
	ForwardCancelListener(DialogInterface.OnClickListener ok) {
		listener = ok;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			// A cancel arrives as a click with which = 0. A null listener makes cancel do nothing.
			listener.onClick(dialog, 0);
		}
	}

	final DialogInterface.OnClickListener listener;
}
