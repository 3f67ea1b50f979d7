/*
 * Ends the card activity. Before that, it asks the Bluetooth reader to cancel its trade, unless
 * cancleTradeTag is set or no device exists.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$41 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$41(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (!this.activity.cancleTradeTag && this.activity.mBluetoothMposDevice != null) {
            this.activity.mBluetoothMposDevice.cancelTrade();
        }

        // finish() runs on every path, whether or not cancelTrade was called.
        this.activity.finish();
    }
}
