/*
 * Open-device callback for activity.reader. Success goes straight on to getDeviceInfo, with the
 * serial check in ResetSecretKeyActivity$10$1. Failure hides the loading dialog and shows a toast.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.PromptManager;

class ResetSecretKeyActivity$10 implements BasicReaderListeners.OpenDeviceListener {
    ResetSecretKeyActivity$10(ResetSecretKeyActivity activity) {
        this.activity = activity;
    }

    public void openSucc() {
        activity.reader.getDeviceInfo(new ResetSecretKeyActivity$10$1(this));
    }

    public void openFail() {
        activity.dismissLoadingDialog();
        PromptManager.showToast(activity, "\u7EC8\u7AEF\u6253\u5F00\u5931\u8D25");
        // The progress text is changed only when progressDialog exists and is still showing.
        if (activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.progressDialog.setMessage("\u7EC8\u7AEF\u6253\u5F00\u5931\u8D25\uFF01");
    }

    final ResetSecretKeyActivity activity;
}
