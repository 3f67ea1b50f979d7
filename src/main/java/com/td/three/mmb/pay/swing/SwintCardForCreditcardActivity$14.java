/*
 * Connects the shared static mJHLController to the reader by device name, passing 30 as the first
 * argument. JHLDevice_isConnect is set only if the call returns normally. On any exception the
 * progress dialog closes and a warning asks the user to switch the device on.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$14
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$14(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    try
    {
      SwintCardForCreditcardActivity.mJHLController.connectName(30, this.activity.deviceName);
      this.activity.JHLDevice_isConnect = true;
      return;
    }
    catch (Exception e)
    {
      this.activity.progressDialog.dismiss();
      this.activity.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.WARNING_TYPE, true);
    }
  }
}
