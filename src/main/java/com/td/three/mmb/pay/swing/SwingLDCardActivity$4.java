/*
 * Receives the reader's PIN encryption result. On success the encrypted PIN string is stored in
 * pwdData and cashIn() is called. An error only shows the reader's message as a long toast.
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.landicorp.mpos.reader.BasicReaderListeners;

class SwingLDCardActivity$4 implements BasicReaderListeners.EncryptPinDataListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$4(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void onError(int code, String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    public void onEncryptPinSucc(String pinData) {
        // pwdData has to be set first because cashIn() runs straight after.
        this.activity.pwdData = pinData;
        this.activity.cashIn();
    }
}
