package com.td.three.mmb.pay.swing;

/**
 * Shows the swipe-or-insert prompt in the activity's progress dialog.
 */
class SwingLDCardActivity$9$1$1 implements Runnable {
    final SwingLDCardActivity$9$1 this$2;

    SwingLDCardActivity$9$1$1(SwingLDCardActivity$9$1 swingLDCardActivity$9$1) {
        this.this$2 = swingLDCardActivity$9$1;
    }

    @Override
    public void run() {
        this.this$2.this$1.this$0.progressDialog.setMessage("请用刷卡器刷卡/插卡...");
        this.this$2.this$1.this$0.progressDialog.show();
    }
}
