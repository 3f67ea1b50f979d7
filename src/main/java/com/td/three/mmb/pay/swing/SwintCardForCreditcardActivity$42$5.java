/*
 * PBOC start callback for the IC-card path. It stores the IC card data as hex. For SDK types other
 * than "02" and "03", it uses the reader's PIN data and submits the trade. For those two types, it
 * closes the progress dialog and shows the app's PIN pop-up instead. Errors update the text and
 * are logged.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwintCardForCreditcardActivity$42$5
  implements PBOCStartListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$5(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
    this.parent.activity.contentText.setText("交易失败" + message);
    Log.i("--->",message);
  }

  public void onPBOCStartSuccess(StartPBOCResult result)
  {
    this.parent.activity.icCardData = ByteArrayUtils.byteArray2HexString(result.getICCardData());
    Log.i("--->","onPBOCStartSuccess");
    //SDK类型为02或03时弹出密码输入窗口,否则使用读卡器返回的密码数据直接交易
    if (!this.parent.activity.SDK_FLAG_TYPE.equals("03") && !this.parent.activity.SDK_FLAG_TYPE.equals("02"))
    {
      this.parent.activity.pwdData = ByteArrayUtils.byteArray2HexString(result.getPwdData());
      // When the activity's SDK_FLAG field is empty, only the shared preference SDK_FLAG is saved
      // as "0". The field itself is not changed here.
      if ("".equals(this.parent.activity.SDK_FLAG))
    	AppContext.sharedPref.putSharePrefString("SDK_FLAG","0");
      this.parent.activity.print();
      this.parent.activity.cashIn();
    }
    else
    {
      this.parent.activity.progressDialog.dismiss();
      this.parent.activity.pop.show(this.parent.activity);
    }
  }
}
