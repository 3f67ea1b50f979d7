/*
 * Handles the signature-upload timeout. A message with what 1 cancels the loading dialog and
 * toasts a transfer-timeout notice. Every message is then passed on to the base Handler.
 */
package com.td.three.mmb.pay.bank;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class UploadTimeoutHandler extends Handler {
    final UploadSignActivity activity;

    UploadTimeoutHandler(final UploadSignActivity uploadSignActivity) {
        super();
        this.activity = uploadSignActivity;
    }

    public void handleMessage(Message msg) {
        if (1 == msg.what) {
            this.activity.loadingDialog.cancel();
            Toast.makeText(this.activity.getApplicationContext(),"网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
        }
        super.handleMessage(msg);
    }
}
