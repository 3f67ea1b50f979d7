/*
 * Shows a warning asking the user to swipe or insert the card again. Unlike the other prompts, it
 * passes false as the last showMessage argument.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ShowSwipeFailRunnable implements Runnable {

    private final SwingLDCardActivity activity;

    ShowSwipeFailRunnable(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMessage("提示", "刷卡失败，请重新刷卡/插卡", SweetAlertDialog.WARNING_TYPE, false);
    }
}
