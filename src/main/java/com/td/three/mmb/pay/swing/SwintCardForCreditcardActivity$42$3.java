package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwintCardForCreditcardActivity$42$3
  implements BasicReaderListeners.InputPinListener
{
  final SwintCardForCreditcardActivity$42 this$1;

  SwintCardForCreditcardActivity$42$3(SwintCardForCreditcardActivity$42 handler)
  {
    this.this$1 = handler;
  }

  /**
   * On error the dialog stays open and nothing is submitted.
   */
  public void onError(int code, String message)
  {
    this.this$1.activity.contentText.setText("读取PIN密钥失败" + message);
  }

  public void onInputPinSucc(byte[] pinData)
  {
    // The PIN block is stored as hex text, and the dialog closes before cashIn submits the trade.
    this.this$1.activity.pwdData = ByteArrayUtils.byteArray2HexString(pinData);
    this.this$1.activity.progressDialog.dismiss();
    this.this$1.activity.cashIn();
  }
}
