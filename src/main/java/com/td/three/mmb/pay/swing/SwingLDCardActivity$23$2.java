/*
 * Runs on the UI thread when card reading times out: dismisses the progress dialog and shows the
 * swipe-timeout retry message.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$23$2 implements java.lang.Runnable {
    final SwingLDCardActivity$23 parent;

    SwingLDCardActivity$23$2(SwingLDCardActivity$23 parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.activity.progressDialog.dismiss();
        this.parent.activity.showMessage("刷卡超时！请重新刷卡！", true);
    }
}
