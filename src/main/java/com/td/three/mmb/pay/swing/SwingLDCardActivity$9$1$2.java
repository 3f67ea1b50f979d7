/*
 * Starts swingCard with the activity's info and flag0, read at the moment it runs rather than when
 * it was created.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$9$1$2 implements Runnable {
    final SwingLDCardActivity$9$1 parent;

    SwingLDCardActivity$9$1$2(SwingLDCardActivity$9$1 swingLDCardActivity$9$1) {
        this.parent = swingLDCardActivity$9$1;
    }

    @Override
    public void run() {
        this.parent.parent.activity.swingCard(this.parent.parent.activity.info, this.parent.parent.activity.flag0);
    }
}
