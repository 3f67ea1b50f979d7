/*
 * Background thread that asks deviceApi to connect to the device named by the activity's
 * deviceName field.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$24 extends Thread {
	SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$24(SwintCardForCreditcardActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.deviceApi.connectByName(activity.deviceName, 60000);
	}
}
