/*
 * Retry-button listener: it closes the alert, sets the progress text to 等待设备连接 (waiting for device
 * connection) and calls checkSDK to start over.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$7 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$7(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        this.activity.progressDialog.setMessage("等待设备连接...");
        this.activity.checkSDK();
    }
}
