/*
 * Shows a warning that the card read failed and asks the user to swipe or insert again, passing
 * false as showMessage's last argument.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$12
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$12(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    this.activity.showMessage("提示", "刷卡失败，请重新刷卡/插卡", SweetAlertDialog.WARNING_TYPE, false);
  }
}
