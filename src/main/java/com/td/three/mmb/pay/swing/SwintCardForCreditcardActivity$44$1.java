/*
 * Confirm listener for the code-10 retry dialog: it dismisses the dialog and posts code 6 to the
 * activity's MFHandler, which reconnects and waits for a card.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$44$1 implements SweetAlertDialog.OnSweetClickListener {

    SwintCardForCreditcardActivity$44$1(
            SwintCardForCreditcardActivity$44 act) {
        super();
        this.parent = act;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismiss();
        this.parent.activity.MFHandler.sendEmptyMessage(6);
    }
    private SwintCardForCreditcardActivity$44 parent ;
}
