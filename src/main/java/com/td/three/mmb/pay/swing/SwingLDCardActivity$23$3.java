/*
 * Runs on the UI thread after a device runtime error: dismisses the progress dialog and shows the
 * swipe-error retry message.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$23$3 implements java.lang.Runnable {
    final SwingLDCardActivity$23 parent;

    SwingLDCardActivity$23$3(SwingLDCardActivity$23 parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.activity.progressDialog.dismiss();
        this.parent.activity.showMessage("刷卡异常！请重新刷卡！", true);
    }
}
