/*
 * Cancel handler for the same mismatch warning. It does exactly what the confirm handler does, so
 * both buttons leave the screen.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$10$1$2 implements SweetAlertDialog.OnSweetClickListener {
    ResetSecretKeyActivity$10$1$2(ResetSecretKeyActivity$10$1 parent) {
        this.parent = parent;
    }

    public void onClick(SweetAlertDialog sweetalertdialog) {
        sweetalertdialog.dismissWithAnimation();
        parent.parent.activity.finish();
    }

    final ResetSecretKeyActivity$10$1 parent;
}
