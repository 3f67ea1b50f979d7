/*
 * Confirms the pending JavaScript alert result when the dialog's OK button is tapped, which lets
 * the page's blocked alert() call return.
 */
package com.td.three.mmb.pay.microcredit;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmListener implements DialogInterface.OnClickListener {
	final JsAlertChromeClient chromeClient;
	final JsResult result;

	JsConfirmListener(JsAlertChromeClient chromeClient, JsResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
