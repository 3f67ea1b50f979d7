/*
 * Runnable that asks the callback's activity to show a warning prompt telling the user the card
 * read failed and to swipe or insert it again.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class CardFailedRunnable implements Runnable {
    final SwingLDCardActivity.ITCommunicationCallBack callBack;
    CardFailedRunnable(SwingLDCardActivity.ITCommunicationCallBack callBack) {
        this.callBack = callBack;
    }
    @Override
    public void run() {
        callBack.activity.showMessage("提示", "刷卡失败，请重新刷卡/插卡", SweetAlertDialog.WARNING_TYPE, false);
    }
}
