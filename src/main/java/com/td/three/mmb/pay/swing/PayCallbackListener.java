/*
 * Handles the back and confirm keys of the PIN pad for the activity.
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.mf.mpos.pub.Controler;
import com.calmeza.paysafeinputlib.PayResultListener;

class PayCallbackListener implements PayResultListener {

    final SwingLDCardActivity activity;

    PayCallbackListener(SwingLDCardActivity activity) {
        this.activity = activity;
    }


    @Override
    public void callBackPayBackKey() {
        //返回键
        activity.isTag_ = false;
        // For the back key, SDK_FLAG "03" ends EMV and finishes at once, and "07" cancels on a new
        // thread through CancelTradeRunnable. Any other value only clears isTag_.
        if (activity.SDK_FLAG.equals("03")) {
            Controler.EndEmv();
            activity.finish();
        } else if (activity.SDK_FLAG.equals("07")) {
            new Thread(new CancelTradeRunnable(this)).start();
        }

    }

    @Override
    public void callBackPayCompletey(String s) {
        //确认键
        if (s != null && !"".equals(s)) {
            // Any non-empty text, such as "123", shows the length warning. Only null or empty text
            // goes on to getKeyBoardText, which is called with an empty string.
            Toast.makeText(activity, "请确认密码长度是否正确!", Toast.LENGTH_LONG).show();
        } else {
            activity.getKeyBoardText("");
        }
    }
}
