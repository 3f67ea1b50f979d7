/*
 * Run on its own thread, it asks the Bluetooth mPOS device to cancel the trade unless
 * cancleTradeTag is already set or there is no device.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$6$1 implements Runnable {
    final SwingLDCardActivity$6 parent;

    SwingLDCardActivity$6$1(SwingLDCardActivity$6 swingLDCardActivity$6) {
        this.parent = swingLDCardActivity$6;
    }

    @Override
    public void run() {
        if (!this.parent.activity.cancleTradeTag && this.parent.activity.mBluetoothMposDevice != null) {
            this.parent.activity.mBluetoothMposDevice.cancelTrade();
        }
    }
}
