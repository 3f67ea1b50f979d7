/*
 * Reuses the activity's progress dialog to prompt for a swipe or insert, and does nothing if that
 * dialog is null. Unlike the opening dialog, it stays cancelable.
 */
package com.td.three.mmb.pay.swing;

class ShowSwipePromptRunnable implements Runnable {

    private final SwingLDCardActivity activity;

    ShowSwipePromptRunnable(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.setMessage("请用刷卡器刷卡/插卡...");
            activity.progressDialog.show();
            activity.progressDialog.setCancelable(true);
        }

    }
}
