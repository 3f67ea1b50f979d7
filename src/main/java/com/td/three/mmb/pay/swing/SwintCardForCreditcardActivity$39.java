/*
 * Dialog confirm listener that closes the dialog and hands the trade to the bank card verification
 * screen. It passes tag "01", the card type, card number, amount and order number as extras, then
 * finishes this activity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.view.BankCardVerifedActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$39
  implements SweetAlertDialog.OnSweetClickListener
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$39(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void onClick(SweetAlertDialog dialog)
  {
    dialog.cancel();
    Intent intent = new Intent(this.activity, BankCardVerifedActivity.class);
    intent.putExtra("tag", "01");
    // paytType was set when the card was detected ($36), and acNo comes from the magnetic PAN read
    // or the EMV result. Both must be set before this click, or the extras carry whatever the
    // fields hold.
    intent.putExtra("BANKCARDTYPE", this.activity.paytType);
    intent.putExtra("BANKCARDCODE", this.activity.acNo);
    intent.putExtra("money", this.activity.amount);
    intent.putExtra("PRDORDNO", this.activity.order.getOrderNo());
    intent.setFlags(67108864);
    this.activity.startActivity(intent);
    this.activity.finish();
  }
}
