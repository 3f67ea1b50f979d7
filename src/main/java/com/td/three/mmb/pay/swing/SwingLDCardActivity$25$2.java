package com.td.three.mmb.pay.swing;

    /**
     * Disconnects the device on a separate thread.
     */
    class SwingLDCardActivity$25$2 extends Thread {
        final SwingLDCardActivity$25 this$2;

        SwingLDCardActivity$25$2(SwingLDCardActivity$25 this$2) {
            super();
            this.this$2 = this$2;
        }

        @Override
        public void run() {
            this.this$2.activity.deviceApi.disconnectDevice();
        }
    }
