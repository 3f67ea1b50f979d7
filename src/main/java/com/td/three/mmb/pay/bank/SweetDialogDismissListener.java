/*
 * Confirm action for the mismatch warning dialog. It only dismisses the dialog with its animation
 * and takes no further step.
 */
package com.td.three.mmb.pay.bank;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SweetDialogDismissListener implements SweetAlertDialog.OnSweetClickListener {
    final BindCheckResponseHandler handler;

    SweetDialogDismissListener(final BindCheckResponseHandler bindCheckResponseHandler) {
        this.handler = bindCheckResponseHandler;
    }

    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
