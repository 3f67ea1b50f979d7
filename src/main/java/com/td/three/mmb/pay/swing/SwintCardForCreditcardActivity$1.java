/*
 * Handles the secure keyboard's callbacks for the swipe activity: the back key closes the current
 * reader session, with SDK_FLAG choosing which one, and a finished entry is passed on through
 * getKeyBoardText.
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.mf.mpos.pub.Controler;
import com.calmeza.paysafeinputlib.PayResultListener;

class SwintCardForCreditcardActivity$1
  implements PayResultListener
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$1(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void callBackPayBackKey()
  {
    this.activity.isTag_ = false;
    if (this.activity.SDK_FLAG.equals("03"))
    {
      Controler.EndEmv();
      this.activity.finish();
      return;
    }
    if (this.activity.SDK_FLAG.equals("07"))
    {
      // cancelTrade runs on a new thread and is skipped once cancleTradeTag is set. For any
      // SDK_FLAG other than these two, only isTag_ is cleared.
      new Thread(new Runnable()
      {
        public void run()
        {
          if (!activity.cancleTradeTag)
            activity.mBluetoothMposDevice.cancelTrade();
          activity.finish();
        }
      }).start();
      return;
    }
  }

  public void callBackPayCompletey(String text)
  {
    if ((text == null) || ("".equals(text)))
    {
      this.activity.getKeyBoardText("");
      return;
    }
    // The flag 1 is Toast.LENGTH_LONG. Non-empty text only shows this prompt and is not forwarded.
    Toast.makeText(this.activity, "请确认密码长度是否正确!", 1).show();
  }
}
