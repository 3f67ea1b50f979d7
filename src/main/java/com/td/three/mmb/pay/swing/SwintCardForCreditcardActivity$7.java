/*
 * Confirm listener for a dialog that retries the device hookup: it dismisses the dialog, sets the
 * progress text to a waiting-for-connection message and calls checkSDK again.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$7 implements SweetAlertDialog.OnSweetClickListener {


    SwintCardForCreditcardActivity$7(SwintCardForCreditcardActivity act) {


        this.activity = act;
    }


    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismiss();
        this.activity.progressDialog.setMessage("等待设备连接...");
        this.activity.checkSDK();
    }
    private  SwintCardForCreditcardActivity activity ;
}
