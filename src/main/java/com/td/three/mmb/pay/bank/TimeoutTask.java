/*
 * Runs when the bank-change timeout expires. It cancels the task and allows an interrupt if the
 * task is running. If the activity still has a progress dialog, it sends message 1 to the
 * activity's handler.
 */
package com.td.three.mmb.pay.bank;

import android.os.Message;

class TimeoutTask implements Runnable {
    final ConfirmClickListener listener;
    final ChangeBankActivity.ChangeBankTask task;

    TimeoutTask(ConfirmClickListener confirmClickListener, ChangeBankActivity.ChangeBankTask changeBankTask) {
        this.listener = confirmClickListener;
        this.task = changeBankTask;
    }

    public void run() {
        this.task.cancel(true);
        Message message = new Message();
        if (this.listener.activity.progressDialog != null) {
            message.what = 1;
            this.listener.activity.handler.sendMessage(message);
        }
    }
}
