package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$33$2 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$33 this$1;

    SwingLDCardActivity$33$2(SwingLDCardActivity$33 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Cancel closes the alert and ends the activity without choosing another device.
     */
    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        this.this$1.activity.finish();
    }
}
