package com.td.three.mmb.pay.swing;

/**
 * Runs on its own thread. It does nothing once cancleTradeTag is set or the device is null.
 */
class SwingLDCardActivity$6$1 implements Runnable {
    final SwingLDCardActivity$6 this$1;

    SwingLDCardActivity$6$1(SwingLDCardActivity$6 swingLDCardActivity$6) {
        this.this$1 = swingLDCardActivity$6;
    }

    @Override
    public void run() {
        if (!this.this$1.this$0.cancleTradeTag && this.this$1.this$0.mBluetoothMposDevice != null) {
            this.this$1.this$0.mBluetoothMposDevice.cancelTrade();
        }
    }
}
