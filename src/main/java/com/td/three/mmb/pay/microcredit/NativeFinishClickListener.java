/*
 * Finishes the native web page's activity when the title bar's back button is clicked.
 */
package com.td.three.mmb.pay.microcredit;

import android.view.View;

class NativeFinishClickListener implements View.OnClickListener {
	final NativeWebViewActivity activity;

	NativeFinishClickListener(NativeWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
