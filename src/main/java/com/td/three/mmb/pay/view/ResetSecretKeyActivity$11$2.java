/*
 * PIN-key load callback, the second stage after the master key. An error hides the loading dialog
 * and reports the reader's text twice, through showMsg and a short toast.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class ResetSecretKeyActivity$11$2 implements BasicReaderListeners.LoadPinKeyListener {
    ResetSecretKeyActivity$11$2(ResetSecretKeyActivity$11 parent) {
        this.parent = parent;
    }

    public void onError(int i, String s) {
        parent.activity.dismissLoadingDialog();
        // Text and code are joined with no separator, so text "timeout" with code 3 ends the
        // message with "timeout3".
        parent.activity.showMsg((new StringBuilder()).append("\u5931\u8D25").append(s).append(i).toString());
        T.showCustomeShort(parent.activity, (new StringBuilder()).append("\u9519\u8BEF\uFF1A").append(s).toString());
    }

    public void onLoadPinKeySucc() {
        // Sends message 10 as the success signal. In ResetSecretKeyActivity$14, what 10 leads to
        // writeSignKeySuccess.
        parent.activity.rskHandler.sendEmptyMessage(10);
    }

    final ResetSecretKeyActivity$11 parent;
}
