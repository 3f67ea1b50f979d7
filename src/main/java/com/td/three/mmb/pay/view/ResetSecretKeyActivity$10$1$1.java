/*
 * Confirm handler for the warning shown when the connected reader differs from the bound one. It
 * dismisses the dialog with its animation and finishes the activity.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$10$1$1 implements SweetAlertDialog.OnSweetClickListener {
    ResetSecretKeyActivity$10$1$1(ResetSecretKeyActivity$10$1 parent) {
        this.parent = parent;
    }

    public void onClick(SweetAlertDialog sweetalertdialog) {
        sweetalertdialog.dismissWithAnimation();
        parent.parent.activity.finish();
    }

    final ResetSecretKeyActivity$10$1 parent;
}
