/*
 * Reports a timed-out bank change. A message with what 1 cancels the progress dialog and toasts a
 * network error. Other messages, or a null dialog, are ignored.
 */
package com.td.three.mmb.pay.bank;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ChangeBankHandler extends Handler {
    final ChangeBankActivity activity;

    ChangeBankHandler(final ChangeBankActivity changeBankActivity) {
        super();
        this.activity = changeBankActivity;
    }

    public void handleMessage(Message msg) {
        if (1 == msg.what && this.activity.progressDialog != null) {
            this.activity.progressDialog.cancel();
            Toast.makeText(this.activity, "网络异常，稍后重试", 0).show();
        }
    }
}
