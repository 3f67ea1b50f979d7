package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.xyf.app.ts.pay.R;

class SwintCardForCreditcardActivity$42$4
  implements BasicReaderListeners.EMVProcessListener
{
  final SwintCardForCreditcardActivity$42 this$1;

  SwintCardForCreditcardActivity$42$4(SwintCardForCreditcardActivity$42 handler)
  {
    this.this$1 = handler;
  }

  /**
   * An error only updates the text and the dialog message. The trade is left open.
   */
  public void onError(int code, String message)
  {
	this.this$1.activity.contentText.setText("读取二磁道失败"  + message);
	this.this$1.activity.progressDialog.setMessage(code + " " + message);
	Log.i("--->",message);
    
  }

  /**
   * Only stores card fields and updates the prompt. No further step is started from here.
   */
  public void onEMVProcessSucc(MPosEMVProcessResult result)
  {
    this.this$1.activity.expireData = result.getExpireData();
    this.this$1.activity.panSerial = result.getPanSerial();
    this.this$1.activity.cardTrack2 = result.getTrack2();
    this.this$1.activity.acNo = result.getPan();
    Log.i("--->","onEMVProcessSucc");
    this.this$1.activity.progressDialog.setMessage("请输入支付密码,选择确认按钮");
    this.this$1.activity.contentImv.setImageResource(R.drawable.bg_input_pwd);
  }
}
