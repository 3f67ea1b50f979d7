/*
 * Receives the PIN entered on the reader and stores it in pwdData as a hex string. It then closes
 * the progress dialog and starts cashIn(). An error only updates the status text.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

class SwingLDCardActivity$42$3 implements BasicReaderListeners.InputPinListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$3(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
        this.handler.activity.contentText.setText("读取PIN密钥失败" + message);
    }

    public void onInputPinSucc(byte[] pinData) {
        // pwdData is a String, so the raw bytes are kept as hex. This matches the string form the
        // $4 listener stores directly.
        this.handler.activity.pwdData = ByteArrayUtils.byteArray2HexString(pinData);
        this.handler.activity.progressDialog.dismiss();
        this.handler.activity.cashIn();
    }
}
