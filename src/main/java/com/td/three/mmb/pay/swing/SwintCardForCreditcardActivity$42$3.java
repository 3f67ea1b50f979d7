/*
 * Reader PIN-entry callback. On success it stores the returned PIN bytes as a hex string in
 * pwdData, closes the progress dialog and calls cashIn. On error it only updates the text and
 * leaves the progress dialog open.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwintCardForCreditcardActivity$42$3
  implements BasicReaderListeners.InputPinListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$3(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
    this.parent.activity.contentText.setText("读取PIN密钥失败" + message);
  }

  public void onInputPinSucc(byte[] pinData)
  {
    this.parent.activity.pwdData = ByteArrayUtils.byteArray2HexString(pinData);
    this.parent.activity.progressDialog.dismiss();
    this.parent.activity.cashIn();
  }
}
