/*
 * Receives the EMV processing result of the IC read started by message 1. The expiry date, PAN
 * serial, track 2 and PAN are copied onto the activity, and the screen switches to the PIN prompt.
 * The next step comes from the PBOC start listener passed with this one.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.xyf.app.ts.pay.R;

class SwingLDCardActivity$42$4 implements BasicReaderListeners.EMVProcessListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$4(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
        // Errors update the status text and dialog message and are logged under the "--->" tag. No
        // message is posted, so the read stops here.
        this.handler.activity.contentText.setText("读取二磁道失败" + message);
        this.handler.activity.progressDialog.setMessage(code + " " + message);
        Log.i("--->", message);
    }

    /**
     * Posts no message and starts no payment; it only sets fields and the screen.
     */
    public void onEMVProcessSucc(MPosEMVProcessResult result) {
        this.handler.activity.expireData = result.getExpireData();
        this.handler.activity.panSerial = result.getPanSerial();
        this.handler.activity.cardTrack2 = result.getTrack2();
        this.handler.activity.acNo = result.getPan();
        Log.i("--->", result.toString());
        this.handler.activity.progressDialog.setMessage("请输入支付密码,选择确认按钮");
        this.handler.activity.contentImv.setImageResource(R.drawable.bg_input_pwd);
    }
}
