package com.td.three.mmb.pay.swing;

/**
 * Posted to the UI thread after an online request to show the in-transaction prompt.
 */
class SwingLDCardActivity$23$1$1 implements java.lang.Runnable {
    final SwingLDCardActivity$23$1 this$1;

    SwingLDCardActivity$23$1$1(SwingLDCardActivity$23$1 this$1) {
        super();
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this.this$1.this$.activity.progressDialog.setMessage("正在交易中，请稍候...");
    }
}
