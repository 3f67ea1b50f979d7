/*
 * PIN-key load listener for mBluetoothMposDevice. Both outcomes are handed to runOnUiThread before
 * any flow step or dialog runs, and the error code and text are not passed on.
 */
package com.td.three.mmb.pay.view;

import com.melnonex.control.PinKeyLoadListener;

class ResetSecretKeyActivity$15$1 implements PinKeyLoadListener {
    ResetSecretKeyActivity$15$1(ResetSecretKeyActivity$15 parent) {
        this.parent = parent;
    }

    public void onLoadPinKeySucc() {
        parent.activity.runOnUiThread(new ResetSecretKeyActivity$15$1$1(this));
    }

    public void onError(int i, String s) {
        parent.activity.runOnUiThread(new ResetSecretKeyActivity$15$1$2(this));
    }

    final ResetSecretKeyActivity$15 parent;
}
