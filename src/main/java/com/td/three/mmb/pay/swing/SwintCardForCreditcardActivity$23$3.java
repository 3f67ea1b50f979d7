/*
 * UI-thread task for a device runtime error in $23: it dismisses the progress dialog and shows a
 * retry message.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$23$3 implements Runnable {
	
	SwintCardForCreditcardActivity$23 parent;

	SwintCardForCreditcardActivity$23$3(SwintCardForCreditcardActivity$23 parent) {
		this.parent = parent;
	}

	public void run() {
		parent.activity.progressDialog.dismiss();
		parent.activity.showMessage("刷卡异常！请重新刷卡！", true);
	}
}
