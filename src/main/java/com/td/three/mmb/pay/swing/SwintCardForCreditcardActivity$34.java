/*
 * Runnable that dismisses the activity's progress dialog and then shows pop on the activity.
 * progressDialog must already exist when this runs.
 */
package com.td.three.mmb.pay.swing;

/**
 * @Describe 收刷卡
 */
 class SwintCardForCreditcardActivity$34 implements Runnable {

    final SwintCardForCreditcardActivity activity;
    SwintCardForCreditcardActivity$34(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		this.activity = swintcardforcreditcardactivity;
	}

	@Override
    public void run() {
            activity.progressDialog.dismiss();
            activity.pop.show(activity);
    }
}
