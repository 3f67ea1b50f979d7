/*
 * Closes the bank-change screen when the dialog button is pressed, whatever button index arrives.
 */
package com.td.three.mmb.pay.bank;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final ChangeBankActivity activity;

    FinishClickListener(final ChangeBankActivity changeBankActivity) {
        this.activity = changeBankActivity;
    }

    public void onClick(final DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
