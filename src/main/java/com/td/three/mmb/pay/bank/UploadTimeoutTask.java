/*
 * Fires after a delay for a signature upload. It cancels the SubmitSignTask with interruption.
 * Only when the activity has a loading dialog does it send message 1 to the activity's handler, so
 * the handler never cancels a null dialog.
 */
package com.td.three.mmb.pay.bank;

import android.os.Message;

class UploadTimeoutTask implements Runnable {
    final UploadSignActivity activity;
    final UploadSignActivity.SubmitSignTask task;

    UploadTimeoutTask(UploadSignActivity uploadSignActivity, UploadSignActivity.SubmitSignTask submitSignTask) {
        this.activity = uploadSignActivity;
        this.task = submitSignTask;
    }

    public void run() {
        this.task.cancel(true);
        Message message = new Message();
        if (this.activity.loadingDialog != null) {
            message.what = 1;
            this.activity.handler.sendMessage(message);
        }
    }
}
