/*
 * Worker-thread part of the "07" cancel path: it asks mBluetoothMposDevice to cancel the trade,
 * unless cancleTradeTag is already set or no device exists.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$6$1 implements Runnable {
    final SwintCardForCreditcardActivity$6 parent;

    SwintCardForCreditcardActivity$6$1(SwintCardForCreditcardActivity$6 parent) {
        this.parent =parent;
    }

    @Override
    public void run() {
        if(!this.parent.activity.cancleTradeTag) {
            if(this.parent.activity.mBluetoothMposDevice != null) {
                this.parent.activity.mBluetoothMposDevice.cancelTrade();
            }
        }

    }
}
