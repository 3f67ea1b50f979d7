/*
 * Thread that calls deviceApi.disconnectDevice, so the disconnect runs off the caller's thread.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$25$2 extends Thread {
    
	SwintCardForCreditcardActivity$25 parent;
    
	SwintCardForCreditcardActivity$25$2(SwintCardForCreditcardActivity$25 parent)
    {
    	this.parent = parent;
    }

    public void run() {
    	parent.activity.deviceApi.disconnectDevice();
    }
}
