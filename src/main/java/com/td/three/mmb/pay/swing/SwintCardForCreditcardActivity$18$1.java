/*
 * Runnable that runs on the UI thread after a failed device connection in $18 and shows an error
 * dialog asking the user to make sure the device is switched on.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$18$1 implements Runnable {
	SwintCardForCreditcardActivity$18 parent;

	SwintCardForCreditcardActivity$18$1(SwintCardForCreditcardActivity$18 parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.activity.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.ERROR_TYPE, true);
	}

}
