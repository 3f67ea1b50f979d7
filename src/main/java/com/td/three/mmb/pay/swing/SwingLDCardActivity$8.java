/*
 * Calls deviceApi.disconnectDevice on its own thread; deviceApi must be non-null by then.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$8 extends Thread {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$8(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void run() {
        this.activity.deviceApi.disconnectDevice();
    }
}
