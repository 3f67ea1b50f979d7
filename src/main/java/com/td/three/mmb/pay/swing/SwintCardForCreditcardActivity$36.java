/*
 * Card-waiting callback from the card reader. On success it records the card type, sets the
 * activity's payment type and posts the handler message that starts the matching read path. On
 * error it shows the failure text and closes the progress dialog if it is open.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class SwintCardForCreditcardActivity$36
  implements BasicReaderListeners.WaitingCardListener
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$36(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void onError(int code, String message)
  {
	  this.activity.contentText.setText("交易失败" + message);
	  if ((this.activity.progressDialog != null) && (this.activity.progressDialog.isShowing()))
		  this.activity.progressDialog.dismiss();
  }

  public void onProgressMsg(String message)
  {
  }

  public void onWaitingCardSucc(BasicReaderListeners.CardType cardType)
  {
	  this.activity.mCardType = cardType;
	  //IC卡走PBOC流程(消息1),磁条卡先读取卡号(消息4)
	  if (this.activity.mCardType.equals(BasicReaderListeners.CardType.IC_CARD))
	  {
		  // Payment type "01" marks an IC card and "02" a magnetic card. The value later goes to
		  // the bank card verification screen as BANKCARDTYPE ($39).
		  this.activity.paytType = "01";
		  this.activity.mHandler.sendEmptyMessage(1);
		  T.ss("IC卡");
		  return;
	  }
	  this.activity.paytType = "02";
	  this.activity.mHandler.sendEmptyMessage(4);
	  T.ss("磁条卡");
  }
}
