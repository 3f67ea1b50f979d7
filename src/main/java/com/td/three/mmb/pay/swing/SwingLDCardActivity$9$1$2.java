package com.td.three.mmb.pay.swing;

/**
 * Starts the card read with info and flag0 as they are when this runs, not when it was posted.
 */
class SwingLDCardActivity$9$1$2 implements Runnable {
    final SwingLDCardActivity$9$1 this$2;

    SwingLDCardActivity$9$1$2(SwingLDCardActivity$9$1 swingLDCardActivity$9$1) {
        this.this$2 = swingLDCardActivity$9$1;
    }

    @Override
    public void run() {
        this.this$2.this$1.this$0.swingCard(this.this$2.this$1.this$0.info, this.this$2.this$1.this$0.flag0);
    }
}
