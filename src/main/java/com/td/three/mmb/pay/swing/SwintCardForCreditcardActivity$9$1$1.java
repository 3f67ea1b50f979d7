/*
 * Runnable that sets progressDialog to the swipe-or-insert prompt and shows it, reaching the
 * activity through two parent links.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$9$1$1 implements Runnable {
    final SwintCardForCreditcardActivity$9$1 parent;

    SwintCardForCreditcardActivity$9$1$1(SwintCardForCreditcardActivity$9$1 parent) {
        this.parent =parent;
    }

    @Override
    public void run() {
        this.parent.parent.activity.progressDialog.setMessage("请用刷卡器刷卡/插卡...");
        this.parent.parent.activity.progressDialog.show();
    }
}
