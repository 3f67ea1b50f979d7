package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwintCardForCreditcardActivity$42$5
  implements PBOCStartListener
{
  final SwintCardForCreditcardActivity$42 this$1;

  SwintCardForCreditcardActivity$42$5(SwintCardForCreditcardActivity$42 handler)
  {
    this.this$1 = handler;
  }

  public void onError(int code, String message)
  {
    this.this$1.activity.contentText.setText("交易失败" + message);
    Log.i("--->",message);
  }

  public void onPBOCStartSuccess(StartPBOCResult result)
  {
    // The IC card data is kept as hex for the payment request.
    this.this$1.activity.icCardData = ByteArrayUtils.byteArray2HexString(result.getICCardData());
    Log.i("--->","onPBOCStartSuccess");
    //SDK类型为02或03时弹出密码输入窗口,否则使用读卡器返回的密码数据直接交易
    if (!this.this$1.activity.SDK_FLAG_TYPE.equals("03") && !this.this$1.activity.SDK_FLAG_TYPE.equals("02"))
    {
      this.this$1.activity.pwdData = ByteArrayUtils.byteArray2HexString(result.getPwdData());
      // When SDK_FLAG is empty, the stored preference is set to "0". The field itself keeps its
      // value.
      if ("".equals(this.this$1.activity.SDK_FLAG))
    	AppContext.sharedPref.putSharePrefString("SDK_FLAG","0");
      // print runs before cashIn submits the trade.
      this.this$1.activity.print();
      this.this$1.activity.cashIn();
    }
    else
    {
      this.this$1.activity.progressDialog.dismiss();
      this.this$1.activity.pop.show(this.this$1.activity);
    }
  }
}
