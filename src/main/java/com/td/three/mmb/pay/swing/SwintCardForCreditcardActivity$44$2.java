/*
 * Confirm listener for the code-11 retry dialog: it dismisses the dialog and posts code 6 to the
 * activity's MFHandler, which restarts the connect-and-read flow.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$44$2 implements SweetAlertDialog.OnSweetClickListener {

    SwintCardForCreditcardActivity$44$2(
            SwintCardForCreditcardActivity$44 parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismiss();
        this.parent.activity.MFHandler.sendEmptyMessage(6);
    }
    private SwintCardForCreditcardActivity$44 parent ;
}
