/*
 * PIN encryption callback. On success it stores the encrypted PIN data in pwdData and at once
 * calls cashIn to submit the trade. On error it only shows the message in a long toast, so the
 * trade goes no further.
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.landicorp.mpos.reader.BasicReaderListeners;

class SwintCardForCreditcardActivity$4
	implements BasicReaderListeners.EncryptPinDataListener
{
	final SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$4(SwintCardForCreditcardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onError(int code, String message) {
		Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onEncryptPinSucc(String pinData) {
		this.activity.pwdData = pinData;
		this.activity.cashIn();
	}
}
