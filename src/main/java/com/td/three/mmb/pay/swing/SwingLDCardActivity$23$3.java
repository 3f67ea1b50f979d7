package com.td.three.mmb.pay.swing;

/**
 * Shown when the reader raises a DeviceRTException.
 */
class SwingLDCardActivity$23$3 implements java.lang.Runnable {
    final SwingLDCardActivity$23 this$1;

    SwingLDCardActivity$23$3(SwingLDCardActivity$23 this$1) {
        super();
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this.this$1.activity.progressDialog.dismiss();
        this.this$1.activity.showMessage("刷卡异常！请重新刷卡！", true);
    }
}
