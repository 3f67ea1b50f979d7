/*
 * Thread that calls deviceApi.disconnectDevice off the starting thread; deviceApi must be non-null
 * when it runs.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$8 extends Thread {


    SwintCardForCreditcardActivity$8(SwintCardForCreditcardActivity act) {


        this.activity = act;
    }


    @Override
    public void run() {
        this.activity.deviceApi.disconnectDevice();
    }
    private  SwintCardForCreditcardActivity activity ;
}
