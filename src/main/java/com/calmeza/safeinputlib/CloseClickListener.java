/*
 * Click handler that asks its NumberKeyboardPopup to hide the keyboard whenever the attached view
 * is tapped.
 */
package com.calmeza.safeinputlib;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final NumberKeyboardPopup host;

	CloseClickListener(NumberKeyboardPopup host) {
		this.host = host;
	}

	public final void onClick(View view) {
		this.host.hideKeyboard();
	}
}
