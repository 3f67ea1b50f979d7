package com.td.three.mmb.pay.swing;

/**
 * Disconnects on its own thread. deviceApi must be set before start, because it is not checked
 * here.
 */
class SwingLDCardActivity$8 extends Thread {
    final SwingLDCardActivity this$0;

    SwingLDCardActivity$8(SwingLDCardActivity swingLDCardActivity) {
        this.this$0 = swingLDCardActivity;
    }

    @Override
    public void run() {
        this.this$0.deviceApi.disconnectDevice();
    }
}
