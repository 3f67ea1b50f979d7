/*
 * Confirm handler for the master-key failure dialog. It dismisses the dialog with animation and
 * finishes the activity.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$11$1 implements SweetAlertDialog.OnSweetClickListener {
    ResetSecretKeyActivity$11$1(ResetSecretKeyActivity$11 parent) {
        this.parent = parent;
    }

    public void onClick(SweetAlertDialog sweetalertdialog) {
        sweetalertdialog.dismissWithAnimation();
        parent.activity.finish();
    }

    final ResetSecretKeyActivity$11 parent;
}
