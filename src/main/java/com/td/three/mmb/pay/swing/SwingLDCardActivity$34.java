/*
 * Runnable that dismisses the progress dialog and then shows pop for the activity.
 */
package com.td.three.mmb.pay.swing;

class SwingLDCardActivity$34 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$34(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressDialog.dismiss();
        this.activity.pop.show(this.activity);
    }
}
