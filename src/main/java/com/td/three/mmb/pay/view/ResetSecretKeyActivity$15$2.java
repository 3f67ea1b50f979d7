/*
 * Runnable run on the UI thread when the master key load fails. It shows a warning-type message
 * through showMessage.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$15$2 implements Runnable {
    ResetSecretKeyActivity$15$2(ResetSecretKeyActivity$15 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.activity.showMessage("\u63D0\u793A", "\u4E3B\u5BC6\u94A5\u704C\u6CE8\u5931\u8D25", SweetAlertDialog.WARNING_TYPE, true);
    }

    final ResetSecretKeyActivity$15 parent;
}
