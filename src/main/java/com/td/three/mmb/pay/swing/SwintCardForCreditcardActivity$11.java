/*
 * Reuses the activity's progress dialog to prompt for a card swipe or insert, and this time lets
 * the user cancel it. Nothing happens when the dialog is null.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$11
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$11(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    if (this.activity.progressDialog != null)
    {
      this.activity.progressDialog.setMessage("请用刷卡器刷卡/插卡...");
      this.activity.progressDialog.show();
      this.activity.progressDialog.setCancelable(true);
    }
  }
}
