/*
 * Completes the IC card read started by message 1, storing the IC card data as hex. Unless
 * SDK_FLAG_TYPE is "02" or "03", the PIN data carried in the same result is stored, then print()
 * and cashIn() run. For "02" and "03", the progress dialog closes and pop is shown, as on the
 * magnetic-stripe path.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwingLDCardActivity$42$5 implements PBOCStartListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$5(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
        // Errors only change the status text and log the message.
        this.handler.activity.contentText.setText("交易失败" + message);
        Log.i("--->", message);
    }

    public void onPBOCStartSuccess(StartPBOCResult result) {
        this.handler.activity.icCardData = ByteArrayUtils.byteArray2HexString(result.getICCardData());
        Log.i("--->", result.toString());
        if (!this.handler.activity.SDK_FLAG_TYPE.equals("03") && !this.handler.activity.SDK_FLAG_TYPE.equals("02")) {
            // The PIN arrives with the PBOC result here, so IC cards never use message 2.
            this.handler.activity.pwdData = ByteArrayUtils.byteArray2HexString(result.getPwdData());
            if (this.handler.activity.SDK_FLAG == "") {
                AppContext.sharedPref.putSharePrefString("SDK_FLAG", "0");
            }

            // icCardData and pwdData are both set before print() and cashIn(), which run in this
            // order.
            this.handler.activity.print();
            this.handler.activity.cashIn();
        } else {
            this.handler.activity.progressDialog.dismiss();
            this.handler.activity.pop.show(this.handler.activity);
        }

    }
}
