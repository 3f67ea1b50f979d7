package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$40$1 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$40 handler;

    SwingLDCardActivity$40$1(SwingLDCardActivity$40 handler) {
        this.handler = handler;
    }

    /**
     * After the server rejects the check, confirming the dialog ends the trade.
     */
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        this.handler.activity.finish();
    }
}
