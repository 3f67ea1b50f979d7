/*
 * Calls disconnectDevice on the activity's device API on its own thread, so the caller does not
 * wait for the disconnect.
 */
package com.td.three.mmb.pay.swing;

    class SwingLDCardActivity$25$4 extends Thread {
        final SwingLDCardActivity$25 parent;

        SwingLDCardActivity$25$4(SwingLDCardActivity$25 parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void run() {
            this.parent.activity.deviceApi.disconnectDevice();
        }
    }
