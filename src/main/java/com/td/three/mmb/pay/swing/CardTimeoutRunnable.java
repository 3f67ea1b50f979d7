/*
 * Runnable that asks the callback's activity to show a prompt saying the user's card swipe timed
 * out.
 */
package com.td.three.mmb.pay.swing;

class CardTimeoutRunnable implements Runnable {
    final SwingLDCardActivity.ITCommunicationCallBack callBack;
    CardTimeoutRunnable(SwingLDCardActivity.ITCommunicationCallBack callBack) {
        this.callBack = callBack;
    }
    @Override
    public void run() {
        callBack.activity.showMessage("提示", "用户刷卡超时",
                3, true);
    }
}
