/*
 * When the dialog is dismissed, scrolls the popup's scroll container back up by the offset it
 * recorded, then clears that offset so the same scroll is never undone twice.
 */
package com.calmeza.safeinputlib;

import android.content.DialogInterface;

final class DismissScrollListener implements DialogInterface.OnDismissListener {
	final NumberKeyboardPopup host;

	DismissScrollListener(NumberKeyboardPopup host) {
		this.host = host;
	}

	public final void onDismiss(DialogInterface dialog) {
		if (this.host.scrollOffset > 0) {
			int scrollDelta = this.host.scrollOffset;
			this.host.scrollOffset = 0;
			if(host.scrollContainer != null)
				this.host.scrollContainer.scrollBy(0, -scrollDelta);
		}
	}
}
