/*
 * Dialog button listener tied to a LoginStatusStartHandler that only dismisses the dialog with
 * animation; onClick does not use the held handler.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DismissClickListener implements SweetAlertDialog.OnSweetClickListener {
    final LoginStatusStartHandler parentHolder;

    DismissClickListener(LoginStatusStartHandler parentHolder) {
        this.parentHolder = parentHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
