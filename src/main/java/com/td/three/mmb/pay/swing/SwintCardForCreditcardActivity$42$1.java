/*
 * PAN callback for the magnetic-card path started by message 4. It stores the plain card number in
 * acNo and on the order, shows a masked number, then posts message 0 to read the encrypted track
 * data.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;

class SwintCardForCreditcardActivity$42$1
  implements BasicReaderListeners.GetPANListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$1(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
    this.parent.activity.contentText.setText("交易失败" + message);
  }

  public void onGetPANSucc(String pan)
  {
  	  // This message is replaced at once by the masked card number a few lines below.
  	  this.parent.activity.progressDialog.setMessage("正在获取磁条卡信息");
   	  this.parent.activity.acNo = pan;
     this.parent.activity.order.setCardNo(pan);
     // Masking keeps the last four characters, e.g. "6222001234567890" shows as "****7890". A null
     // PAN, or one of four or fewer characters, shows "****" alone.
     this.parent.activity.progressDialog.setMessage(pan != null && pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : "****");
	 this.parent.sendEmptyMessage(0);
  }
}
