package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Rescan button: closes the dialog and posts 6, which sends 0 to handlerMain and shows the
 * progress dialog again.
 */
class SwingLDCardActivity$44$1 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$44 this$1;

    SwingLDCardActivity$44$1(SwingLDCardActivity$44 swingLDCardActivity$44) {
        this.this$1 = swingLDCardActivity$44;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        this.this$1.this$0.MFHandler.sendEmptyMessage(6);
    }
}
