/*
 * Dialog confirm listener that sends the user to the main tab screen. Unlike the listener in $39,
 * it neither cancels the dialog nor finishes the current activity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$38
  implements SweetAlertDialog.OnSweetClickListener
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$38(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void onClick(SweetAlertDialog dialog)
  {
    Intent intent = new Intent(this.activity, TabMainActivity.class);
    intent.setFlags(67108864);
    this.activity.startActivity(intent);
  }
}
