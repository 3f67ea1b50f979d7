/*
 * UI-thread task for a card-read timeout in $23: it dismisses the progress dialog and shows a
 * timeout message asking the user to swipe again.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$23$2 implements Runnable {
	// 引用内部调用的上一级类，即SwintCardForCreditcardActivity$23
	SwintCardForCreditcardActivity$23 parent;

	SwintCardForCreditcardActivity$23$2(SwintCardForCreditcardActivity$23 parent) {
		this.parent = parent;
	}

	public void run() {
		parent.activity.progressDialog.dismiss();
		parent.activity.showMessage("刷卡超时！请重新刷卡！",true);
	}
}
