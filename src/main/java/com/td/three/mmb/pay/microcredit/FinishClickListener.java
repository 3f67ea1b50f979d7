/*
 * Finishes the given activity when the clicked view, the title bar's back button, is tapped.
 */
package com.td.three.mmb.pay.microcredit;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final MicrocreditWebViewActivity activity;

	FinishClickListener(MicrocreditWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
