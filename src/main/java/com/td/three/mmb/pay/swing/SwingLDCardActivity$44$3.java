/*
 * Confirm listener for the message-12 alert, which is raised after an exception in the read; it
 * dismisses the alert and posts 6 to restart the connection.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$44$3 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$44 parent;

    SwingLDCardActivity$44$3(SwingLDCardActivity$44 swingLDCardActivity$44) {
        this.parent = swingLDCardActivity$44;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        this.parent.activity.MFHandler.sendEmptyMessage(6);
    }
}
