/*
 * Runs the UI steps for the JHL reader's messages. Message 1 handles a downgrade or restarts the
 * wait for a card, 2 shows pop, 3 calls cashIn, 4 reports errors and 5 reports timeouts or
 * cancels. Any other code is ignored. The bundle and message fields only hold the last values
 * read.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$16 extends Handler
{
  private Bundle bundle;
  private String message;
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$16(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    default:
      return;
    case 1:
      this.bundle = msg.getData();
      // Message 1 from sendEmptyMessage in onDeviceInfo has no isDownGrade key, so getBoolean
      // returns false and the flow goes on to wait for a card.
      Boolean isDownGrade = Boolean.valueOf(this.bundle.getBoolean("isDownGrade"));
      if (isDownGrade.booleanValue())
      {
        this.activity.dismissLoadingDialog();
        this.activity.showMessage("提示", "该卡为IC卡，请勿降级交易！", SweetAlertDialog.WARNING_TYPE, true);
        return;
      }
      this.activity.dismissLoadingDialog();
      this.activity.showLoadingDialog("请插卡或刷卡");
      // When only the card number is wanted (getCardNoFlag "1"), the controller reads just the
      // number. Otherwise waitingJHLcard starts a full read.
      if ("1".equals(this.activity.getCardNoFlag))
      {
        SwintCardForCreditcardActivity.mJHLController.getCardNumber();
        return;
      }
      this.activity.waitingJHLcard();
      return;
    case 3:
      this.activity.cashIn();
      return;
    case 2:
      this.activity.pop.show(this.activity);
      return;
    case 5:
      this.activity.dialog_tag = false;
      this.activity.dismissLoadingDialog();
      this.bundle = msg.getData();
      this.message = this.bundle.getString("tradeMsg");
      this.activity.showMessage("提示", this.message, SweetAlertDialog.WARNING_TYPE, true);
      return;
    // Case 4 falls through to the code after the switch, which clears dialog_tag and shows
    // errorMsg as an error dialog.
    case 4:
    }
    this.activity.dialog_tag = false;
    this.bundle = msg.getData();
    this.message = this.bundle.getString("errorMsg");
    this.activity.showMessage("提示", this.message, SweetAlertDialog.ERROR_TYPE, true);
  }
}
