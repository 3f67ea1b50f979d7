/*
 * Cancel listener on the device-mismatch dialog: it dismisses the dialog and finishes the
 * activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$33$2 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$33 parent;

    SwingLDCardActivity$33$2(SwingLDCardActivity$33 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        this.parent.activity.finish();
    }
}
