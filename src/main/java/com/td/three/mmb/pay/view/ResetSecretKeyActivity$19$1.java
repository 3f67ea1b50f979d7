/*
 * Runnable posted to the UI thread when NewlandController setup fails in
 * ResetSecretKeyActivity$19. It shows an error-type message through showMessage.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$19$1 implements Runnable {
    ResetSecretKeyActivity$19$1(ResetSecretKeyActivity$19 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.activity.showMessage("\u63D0\u793A", "\u8BF7\u786E\u4FDD\u673A\u5177\u5DF2\u7ECF\u5F00\u542F\uFF01", SweetAlertDialog.ERROR_TYPE, true);
    }

    final ResetSecretKeyActivity$19 parent;
}
