/*
 * Applies a choice from the bank picker. Index i selects both the label on bankNameButton and
 * bankId, so bankNames and bankCodeList must stay index-aligned.
 */
package com.td.three.mmb.pay.bank;

import android.content.DialogInterface;

class BankClickListener implements DialogInterface.OnClickListener {
    final BankInforActivity activity;

    BankClickListener(final BankInforActivity bankInfoService) {
        this.activity = bankInfoService;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.bankNameButton.setText(this.activity.bankNames[i]);
        this.activity.bankId = this.activity.bankCodeList[i];
    }
}
