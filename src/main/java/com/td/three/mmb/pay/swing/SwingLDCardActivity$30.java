/*
 * Confirm listener for a SweetAlertDialog: it dismisses the dialog with its animation and then
 * finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$30 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$30(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        this.activity.finish();
    }
}
