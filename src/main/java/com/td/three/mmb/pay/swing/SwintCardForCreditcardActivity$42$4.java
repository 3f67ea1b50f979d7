/*
 * EMV process callback for the IC-card path started by message 1. On success it copies the expiry
 * date, pan serial, track 2 and PAN from the result onto the activity and prompts for the
 * password. It does not submit the trade itself; that happens in the PBOC start callback ($42$5).
 * Errors show the code and message on screen and are logged.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.xyf.app.ts.pay.R;

class SwintCardForCreditcardActivity$42$4
  implements BasicReaderListeners.EMVProcessListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$4(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
	this.parent.activity.contentText.setText("读取二磁道失败"  + message);
	this.parent.activity.progressDialog.setMessage(code + " " + message);
	Log.i("--->",message);
    
  }

  public void onEMVProcessSucc(MPosEMVProcessResult result)
  {
    this.parent.activity.expireData = result.getExpireData();
    this.parent.activity.panSerial = result.getPanSerial();
    this.parent.activity.cardTrack2 = result.getTrack2();
    this.parent.activity.acNo = result.getPan();
    Log.i("--->","onEMVProcessSucc");
    this.parent.activity.progressDialog.setMessage("请输入支付密码,选择确认按钮");
    this.parent.activity.contentImv.setImageResource(R.drawable.bg_input_pwd);
  }
}
