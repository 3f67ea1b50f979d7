/*
 * UI-thread task that sets the progress dialog to a transaction-in-progress message after a
 * magnetic swipe has been queued to the handler.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$23$1$2 implements Runnable {
    
	SwintCardForCreditcardActivity$23$1 parent;

	SwintCardForCreditcardActivity$23$1$2(SwintCardForCreditcardActivity$23$1 parent)
    {
    	this.parent = parent;
    }

    public void run() {
    	parent.parent.activity.progressDialog.setMessage("正在交易中，请稍候...");
    }
}
