/*
 * Confirm-button listener that closes its dialog, hands the current card and order to
 * BankCardVerifedActivity, then finishes the card activity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.view.BankCardVerifedActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$39 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$39(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void onClick(SweetAlertDialog dialog) {
        dialog.cancel();
        Intent intent = new Intent(this.activity, BankCardVerifedActivity.class);
        intent.putExtra("tag", "01");
        // paytType is "01" for an IC card and "02" otherwise, as set on card detection. acNo holds
        // the PAN taken from the reader.
        intent.putExtra("BANKCARDTYPE", this.activity.paytType);
        intent.putExtra("BANKCARDCODE", this.activity.acNo);
        intent.putExtra("money", this.activity.amount);
        intent.putExtra("PRDORDNO", this.activity.order.getOrderNo());
        // Uses the same clear-top flag as the $38 listener. The finish() that follows removes the
        // card screen, so back does not return to it.
        intent.setFlags(67108864);
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
