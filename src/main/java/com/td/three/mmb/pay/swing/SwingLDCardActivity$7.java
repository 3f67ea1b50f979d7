package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Retry button: resets the progress text and restarts device detection through checkSDK.
 */
class SwingLDCardActivity$7 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity this$0;

    SwingLDCardActivity$7(SwingLDCardActivity swingLDCardActivity) {
        this.this$0 = swingLDCardActivity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        this.this$0.progressDialog.setMessage("等待设备连接...");
        this.this$0.checkSDK();
    }
}
