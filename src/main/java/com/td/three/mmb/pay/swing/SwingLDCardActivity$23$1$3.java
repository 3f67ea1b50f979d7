/*
 * Posted by onQpbocFinished in $23$1 to set the progress text to "transaction in progress, please
 * wait" on the UI thread.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$23$1$3 implements java.lang.Runnable {
    final SwingLDCardActivity$23$1 parent;

    SwingLDCardActivity$23$1$3(SwingLDCardActivity$23$1 parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.parent.activity.progressDialog.setMessage("正在交易中，请稍候...");
    }
}
