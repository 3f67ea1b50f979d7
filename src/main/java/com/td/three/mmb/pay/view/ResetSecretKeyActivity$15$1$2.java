/*
 * Runnable posted to the UI thread when the PIN key load fails. It shows a warning-type message
 * through the activity's showMessage.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$15$1$2 implements Runnable {
    ResetSecretKeyActivity$15$1$2(ResetSecretKeyActivity$15$1 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.parent.activity.showMessage("\u63D0\u793A", "\u5DE5\u4F5C\u5BC6\u94A5\u704C\u6CE8\u5931\u8D25", SweetAlertDialog.WARNING_TYPE, true);
    }

    final ResetSecretKeyActivity$15$1 parent;
}
