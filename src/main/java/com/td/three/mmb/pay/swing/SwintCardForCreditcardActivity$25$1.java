/*
 * Dialog button listener that clears the activity's isTag flag, dismisses the dialog and then
 * finishes the activity, in that order.
 */
package com.td.three.mmb.pay.swing;

import android.content.DialogInterface;

class SwintCardForCreditcardActivity$25$1 implements DialogInterface.OnClickListener {
	SwintCardForCreditcardActivity$25 parent ;

	SwintCardForCreditcardActivity$25$1(SwintCardForCreditcardActivity$25 parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		parent.activity.isTag = false;
		dialog.dismiss();
		parent.activity.finish();
	}
}
