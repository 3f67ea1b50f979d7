/*
 * Handles a pick in a list dialog, using the clicked index to choose both the bank name and the
 * bank id.
 */
package com.td.three.mmb.pay.view;

import android.content.DialogInterface;

class BankNameDialogListener implements DialogInterface.OnClickListener {
  final MyBankCardAddActivity activity;

  BankNameDialogListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    // arg1 indexes both bankNames and bankIds, so the two arrays must stay aligned with the
    // dialog's items.
    activity.btn_cityid.setText(activity.bankNames[arg1]);
    activity.bankName = activity.bankNames[arg1];
    activity.bankId = activity.bankIds[arg1];
  }
}
