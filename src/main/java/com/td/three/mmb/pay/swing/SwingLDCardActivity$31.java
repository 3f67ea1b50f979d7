/*
 * Open-device listener for the reader. On success it requests the device information, which is
 * handled by $31$1. On failure it hides the loading dialog, shows a toast and leaves the activity
 * open.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.PromptManager;

class SwingLDCardActivity$31 implements BasicReaderListeners.OpenDeviceListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$31(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void openSucc() {
        this.activity.reader.getDeviceInfo(new SwingLDCardActivity$31$1(this));
    }

    @Override
    public void openFail() {
        this.activity.dismissLoadingDialog();
        PromptManager.showToast(this.activity, "终端打开失败");
        // The progress dialog's text is changed only if the dialog exists and is showing.
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.setMessage("终端打开失败！");
        }
    }
}
