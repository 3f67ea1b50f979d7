/*
 * Sets the progress dialog to the swipe-or-insert prompt and shows it; because it changes views,
 * it must run on the UI thread.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$9$1$1 implements Runnable {
    final SwingLDCardActivity$9$1 parent;

    SwingLDCardActivity$9$1$1(SwingLDCardActivity$9$1 swingLDCardActivity$9$1) {
        this.parent = swingLDCardActivity$9$1;
    }

    @Override
    public void run() {
        this.parent.parent.activity.progressDialog.setMessage("请用刷卡器刷卡/插卡...");
        this.parent.parent.activity.progressDialog.show();
    }
}
