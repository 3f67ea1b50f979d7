/*
 * Track-data callback for the magnetic-card path. It keeps tracks 2 and 3 on the activity and
 * prompts for the payment password. It then either closes the progress dialog and opens the app's
 * own PIN pop-up, or posts message 2 so the reader collects the PIN. On error it shows the code
 * and message.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.xyf.app.ts.pay.R;

class SwintCardForCreditcardActivity$42$2
  implements BasicReaderListeners.GetTrackDataCipherListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$2(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
    this.parent.activity.contentText.setText("获取磁道失败" + message);
    this.parent.activity.progressDialog.setMessage(code + "\t" + message);
  }

  public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extra)
  {

 	  this.parent.activity.cardTrack2 = track2;
	  this.parent.activity.cardTrack3 = track3;
      this.parent.activity.progressDialog.setMessage("请输入支付密码,选择确认按钮");
      this.parent.activity.contentImv.setImageResource(R.drawable.bg_input_pwd);
      //SDK类型为02或03时弹出密码输入窗口,否则在读卡器上输入密码
	  if(this.parent.activity.SDK_FLAG_TYPE.equals("03")||this.parent.activity.SDK_FLAG_TYPE.equals("02"))
	  {
		  this.parent.activity.progressDialog.dismiss();
		  this.parent.activity.pop.show(this.parent.activity);
	  }else
	  {
		     // Message 2 makes the handler call inputPin with acNo, so the PAN from the earlier
		     // read must already be stored.
		     this.parent.sendEmptyMessage(2);
	  }
  }
}
